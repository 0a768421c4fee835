// Stand-in for the Kovacnica CMS library's CMSMain (ads and app settings; not served by any registry):
// it starts nothing and serves no ad.
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;

public class CMSMain {

	public static void startCMS(boolean fromServer, boolean crossPromotion) {
	}

	public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
		return null;
	}

	public static void showInterstitialForActionID(Activity activity, String actionID) {
	}

	public static CMSAd getNativeAdForActionID(Activity activity, String actionID) {
		return null;
	}

	public static void nativeAdUsed(Activity activity, String adID) {
	}

	public static boolean shouldRemoveNativeAd() {
		return false;
	}
}
