// Stand-in for the Kovacnica CMS library's native ad model (not served by any registry):
// the stand-in CMS never hands one out, so it holds no ad.
package com.kovacnicaCmsLibrary.models.ads;

import android.app.Activity;
import android.view.View;

import java.util.List;

public class CMSAd {

	public String getAdID() {
		return null;
	}

	public String getName() {
		return null;
	}

	public String getCallToAction() {
		return null;
	}

	public String splashHorizontalLink() {
		return null;
	}

	public void registerViewForInteraction(Activity activity, View adView, List<View> clickableViews) {
	}

	public View mustIncludeView(Activity activity) {
		return null;
	}
}
