// Stand-in for the Kovacnica CMS library's CMSAutoResizeTextView (not served by any registry):
// a plain TextView that layouts can inflate.
package com.kovacnicaCmsLibrary.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CMSAutoResizeTextView extends TextView {

	public CMSAutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
