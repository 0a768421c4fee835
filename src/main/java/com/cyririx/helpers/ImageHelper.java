/*
 * Converts dp to pixels: 16 dp at density 2.0 gives 32.
 */
package com.cyririx.helpers;

import android.content.Context;

public class ImageHelper {

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
