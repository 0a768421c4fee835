/*
 * Keeps one shared instance that can cover a CMS interstitial request with a spinner the user
 * can't cancel; either availability callback dismisses it. At most one dialog is kept, because a
 * new request closes the previous one first.
 */
package com.cyririx.helpers;

import android.app.Activity;
import android.app.ProgressDialog;

import com.kovacnicaCmsLibrary.CMSMain;

public class LoadingManager {

	private static LoadingManager instance;
	private ProgressDialog loadingDialog;

	public static synchronized LoadingManager getInstance() {
		if (instance == null)
			instance = new LoadingManager();
		return instance;
	}

	// asks the CMS for the interstitial of actionID, behind a loading dialog when showLoading
	public void cmsStarted(Activity activity, String actionID, boolean showLoading) {
		if (showLoading) {
			closeLoading();
			loadingDialog = new ProgressDialog(activity);
			loadingDialog.setCancelable(false);
			loadingDialog.setIndeterminate(true);
			loadingDialog.show();
		}
		// The request goes out whether or not a dialog was shown.
		CMSMain.showInterstitialForActionID(activity, actionID);
	}

	public void startInterstitialAvaiableForActionID() {
		closeLoading();
	}

	public void startInterstitialUnavaiableForActionID() {
		closeLoading();
	}

	private void closeLoading() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		loadingDialog = null;
	}
}
