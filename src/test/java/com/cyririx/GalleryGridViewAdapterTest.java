/*
 * Puts GalleryGridViewAdapter on a GridView and checks that it offers one item per frame
 * thumbnail. Each item is an ImageView showing its thumbnail in order, sized square to the
 * gridItemSize dimension.
 */
package com.cyririx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyririx.adapters.GalleryGridViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryGridViewAdapterTest {

	@Test
	public void gridShowsOneThumbnailPerFrame() {
		Application app = RuntimeEnvironment.getApplication();
		GridView grid = new GridView(app);
		grid.setAdapter(new GalleryGridViewAdapter(app));
		int[] thumbs = {R.drawable.thumb1, R.drawable.thumb2, R.drawable.thumb3};
		assertEquals(thumbs.length, grid.getAdapter().getCount());

		// getDimension gives pixels as a float, which is cast to compare with the int layout
		// sizes.
		int size = (int) app.getResources().getDimension(R.dimen.gridItemSize);
		for (int i = 0; i < thumbs.length; i++) {
			// A null convertView makes the adapter build a new view for each position.
			ImageView item = (ImageView) grid.getAdapter().getView(i, null, grid);
			// The shadow records which resource the drawable was made from, which pins the order
			// to thumb1, thumb2, thumb3.
			assertEquals(thumbs[i], shadowOf(item.getDrawable()).getCreatedFromResId());
			assertEquals(size, item.getLayoutParams().width);
			assertEquals(size, item.getLayoutParams().height);
		}
	}
}
