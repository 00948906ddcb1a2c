// Stand-in for the ad network's request builder: a(String) adds a keyword, a() builds the request.
package com.google.android.gms.ads;

import java.util.ArrayList;

public class f {
	private final ArrayList<String> keywords = new ArrayList<String>();

	public f a(String keyword) {
		keywords.add(keyword);
		return this;
	}

	public c a() {
		return new c(keywords);
	}
}
