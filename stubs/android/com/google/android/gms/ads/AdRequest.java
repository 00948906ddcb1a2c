// Stand-in for the ad network's request: the keywords it was built with, and its builder.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
	final List<String> keywords;

	AdRequest(List<String> keywords) {
		this.keywords = keywords;
	}

	public static class Builder {
		private final ArrayList<String> keywords = new ArrayList<String>();

		public Builder addKeyword(String keyword) {
			keywords.add(keyword);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(keywords);
		}
	}
}
