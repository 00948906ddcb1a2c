// Stand-in for the ad network's request: the keywords it was built with.
package com.google.android.gms.ads;

import java.util.List;

public class c {
	final List<String> keywords;

	c(List<String> keywords) {
		this.keywords = keywords;
	}
}
