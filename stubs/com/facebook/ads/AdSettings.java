// Stand-in for Facebook Audience Network's AdSettings (not served by any registry): no ads, so no test devices.
package com.facebook.ads;

public class AdSettings {

	public static void addTestDevice(String deviceIdHash) {
	}
}
