/*
 * Checks ExifUtil.rotateBitmap against each orientation it turns or mirrors. Each orientation is
 * written into a real JPEG's EXIF, and a separate in-memory 4x2 photo whose only red pixel is at
 * top-left is passed in. The test then looks at where that pixel lands and how wide the result is.
 * A normal orientation or a missing file must give back the very same bitmap.
 */
package com.cyririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.cyririx.helpers.ExifUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExifUtilTest {

	// a 4x2 photo whose only red pixel is its top-left one
	private static Bitmap photo() {
		Bitmap photo = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		photo.setPixel(0, 0, Color.RED);
		return photo;
	}

	private static File withOrientation(int orientation) throws Exception {
		// Only this file's EXIF tag matters, since rotateBitmap reads just the orientation from it
		// and turns the bitmap passed in.
		File file = TestDevice.jpegFile(RuntimeEnvironment.getApplication().getCacheDir(), 8, 4);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		// saveAttributes rewrites the file, so a new ExifInterface on the path reads the new tag.
		exif.saveAttributes();
		return file;
	}

	@Test
	public void everyOrientationIsTurnedAndMirroredUpright() throws Exception {
		// orientation, then where the red pixel ends up: x, y, and the upright width
		int[][] cases = {
				{ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 3, 0, 4},
				{ExifInterface.ORIENTATION_ROTATE_180, 3, 1, 4},
				{ExifInterface.ORIENTATION_FLIP_VERTICAL, 0, 1, 4},
				{ExifInterface.ORIENTATION_TRANSPOSE, 0, 0, 2},
				{ExifInterface.ORIENTATION_ROTATE_90, 1, 0, 2},
				{ExifInterface.ORIENTATION_TRANSVERSE, 1, 3, 2},
				{ExifInterface.ORIENTATION_ROTATE_270, 0, 3, 2},
		};
		// For example, ROTATE_90 turns the 4x2 photo into a 2x4 one, and the red pixel at (0,0)
		// moves to (1,0), the top right.
		for (int[] c : cases) {
			// A fresh photo is made for each case, so an earlier case's result can't leak into the
			// next.
			Bitmap upright = ExifUtil.rotateBitmap(withOrientation(c[0]).getPath(), photo());
			assertEquals("orientation " + c[0], c[3], upright.getWidth());
			assertEquals("orientation " + c[0], Color.RED, upright.getPixel(c[1], c[2]));
		}
	}

	@Test
	public void normalOrUnreadableIsLeftAsItIs() throws Exception {
		Bitmap photo = photo();
		// assertSame requires the returned object itself, not an equal copy.
		assertSame(photo, ExifUtil.rotateBitmap(withOrientation(ExifInterface.ORIENTATION_NORMAL).getPath(), photo));
		assertSame(photo, ExifUtil.rotateBitmap("/no/such/photo.jpg", photo));
	}
}
