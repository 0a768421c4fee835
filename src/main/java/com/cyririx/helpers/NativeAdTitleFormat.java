package com.cyririx.helpers;

public class NativeAdTitleFormat {

	// the ad's title on one line: trimmed, its lines joined by single spaces
	public static String formatTitleText(String title) {
		return title.trim().replaceAll("\\s*[\\r\\n]+\\s*", " ");
	}
}
