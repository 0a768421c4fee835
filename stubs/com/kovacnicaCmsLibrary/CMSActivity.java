// Stand-in for the Kovacnica CMS library's CMSActivity (not served by any registry):
// an Activity with the CMS callbacks that the app's activities override; the stand-in CMS never calls them.
package com.kovacnicaCmsLibrary;

import android.app.Activity;

public class CMSActivity extends Activity {

	public void cmsStarted() {
	}

	public void bannerAvaiableForActionID(String actionID) {
	}

	public void bannerUnavaibleForActionID(String actionID) {
	}

	public void startInterstitialAvaiableForActionID(String actionID) {
	}

	public void startInterstitialUnavaiableForActionID(String actionID) {
	}

	public void takeoverADhiddenForActionID(String actionID) {
	}

	public void takeoverADdisplayedForActionID(String actionID) {
	}

	public void nativeAvaiableForActionID(String actionID) {
	}

	public void nativeDidClick(String nativeID) {
	}
}
