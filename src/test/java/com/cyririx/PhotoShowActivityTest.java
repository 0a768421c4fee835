/*
 * Opens the photo edit screen from an intent, either a camera photo by file path or a gallery
 * photo by Uri, and checks what it shows and does. That covers the photo under the chosen frame,
 * frame paging with wraparound, and drag and pinch zoom through the static matrix. It also covers
 * turning and fitting a gallery photo, deleting the camera photo on back, the done button leading
 * to the finish screen, and the ad start path with its loading dialog. Each screen gets window
 * focus after setup, as a phone gives once the window shows.
 */
package com.cyririx;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyririx.helpers.Constants;
import com.kovacnicaCmsLibrary.CMSMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoShowActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final int[] skins = {R.drawable.skin1, R.drawable.skin2, R.drawable.skin3};

	private PhotoShowActivity show(Intent intent) {
		// Window focus is sent after setup, as a phone does once the window is shown.
		return Robolectric.buildActivity(PhotoShowActivity.class, intent).setup().windowFocusChanged(true).get();
	}

	private PhotoShowActivity showCameraPhoto(File photo) {
		return show(new Intent(app, PhotoShowActivity.class).putExtra("activity", "camera").putExtra("photoPath", photo.getPath()));
	}

	private File cameraPhoto() throws Exception {
		// A 200x300 JPEG with a red top-left quarter, in the app's external cache directory.
		return TestDevice.jpegFile(app.getExternalCacheDir(), 200, 300);
	}

	private Bitmap shownPhoto(PhotoShowActivity activity) {
		return ((BitmapDrawable) activity.photographyImageView.getDrawable()).getBitmap();
	}

	private void assertFrame(PhotoShowActivity activity, int number) throws ReflectiveOperationException {
		RelativeLayout content = activity.imageSkinRelLayout;
		// The frame overlay is taken to be the last child, drawn over the photo.
		View overlay = content.getChildAt(content.getChildCount() - 1);
		Bitmap skin = BitmapFactory.decodeResource(app.getResources(), skins[number - 1]);
		assertEquals(skin.getWidth(), TestDevice.frame(overlay).getWidth());
	}

	@Test
	public void cameraPhotoIsShownUnderTheFrameAndMovedAndZoomed() throws Exception {
		// Set before start, so the screen opens on frame 2 as if chosen on the camera screen.
		Constants.getInstance().currSkin = 2;
		PhotoShowActivity activity = showCameraPhoto(cameraPhoto());
		// The camera photo is shown at its own width of 200.
		assertEquals(200, shownPhoto(activity).getWidth());
		assertFrame(activity, 2);

		// From 2, Next goes to 3 and then wraps to 1, and Prev wraps back to 3.
		activity.findViewById(R.id.NextImageView).performClick();
		assertFrame(activity, 3);
		activity.findViewById(R.id.NextImageView).performClick();
		assertFrame(activity, 1);
		activity.findViewById(R.id.PrevImageView).performClick();
		assertFrame(activity, 3);

		ImageView photo = activity.photographyImageView;
		float[] start = new float[9];
		PhotoShowActivity.matrix.getValues(start);
		// A one-finger drag from (100,100) to (130,150) must move the matrix by 30 and 50.
		photo.dispatchTouchEvent(TestDevice.touch(MotionEvent.ACTION_DOWN, 100, 100));
		photo.dispatchTouchEvent(TestDevice.touch(MotionEvent.ACTION_MOVE, 130, 150));
		photo.dispatchTouchEvent(TestDevice.touch(MotionEvent.ACTION_UP, 130, 150));
		float[] dragged = new float[9];
		PhotoShowActivity.matrix.getValues(dragged);
		assertEquals(start[Matrix.MTRANS_X] + 30, dragged[Matrix.MTRANS_X], 0.01);
		assertEquals(start[Matrix.MTRANS_Y] + 50, dragged[Matrix.MTRANS_Y], 0.01);

		photo.dispatchTouchEvent(TestDevice.touch(MotionEvent.ACTION_DOWN, 100, 100));
		// POINTER_DOWN with index 1 shifted into the action adds a second finger at (200,100), 100
		// px from the first.
		photo.dispatchTouchEvent(TestDevice.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		// The fingers spread to 200 px apart, double the start, so the scale must reach 2.
		photo.dispatchTouchEvent(TestDevice.touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		float[] zoomed = new float[9];
		PhotoShowActivity.matrix.getValues(zoomed);
		assertEquals(2, zoomed[Matrix.MSCALE_X], 0.01);
		// The image view must be drawn with the same static matrix.
		assertEquals(PhotoShowActivity.matrix, photo.getImageMatrix());
	}

	@Test
	public void galleryPhotoIsTurnedUprightAndFittedToTheScreen() throws Exception {
		// A 400x200 landscape JPEG tagged ROTATE_90, so upright it is portrait.
		File file = TestDevice.jpegFile(app.getExternalCacheDir(), 400, 200);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		// Opened by photoUri and without the "activity" extra, as from the gallery.
		PhotoShowActivity activity = show(new Intent(app, PhotoShowActivity.class).putExtra("photoUri", Uri.fromFile(file).toString()));
		Bitmap shown = shownPhoto(activity);
		int screenWidth = activity.display.getWidth();
		int screenHeight = activity.display.getHeight();
		// Portrait after turning, inside the screen, and touching it on at least one side, so it
		// was scaled to fit.
		assertTrue(shown.getHeight() > shown.getWidth());
		assertTrue(shown.getWidth() <= screenWidth && shown.getHeight() <= screenHeight);
		assertTrue(shown.getWidth() == screenWidth || shown.getHeight() == screenHeight);
	}

	@Test
	public void backDiscardsTheCameraPhoto() throws Exception {
		File photo = cameraPhoto();
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Installed before the activity starts so its delete is recorded.
		TestMediaStore media = TestMediaStore.install();
		PhotoShowActivity activity = showCameraPhoto(photo);
		// Back is sent as a down and up pair, as a hardware key gives it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertFalse(photo.exists());
		// Besides the file, its MediaStore row is deleted by matching _data to the canonical path.
		assertEquals(MediaStore.Files.getContentUri("external") + " _data=? [" + photo.getCanonicalPath() + "]", media.deleted.get(0));
	}

	@Test
	public void doneOpensTheFinishScreenWithTheFramedPicture() throws Exception {
		PhotoShowActivity activity = showCameraPhoto(cameraPhoto());
		// The share buttons stay hidden on this screen.
		assertEquals(View.GONE, activity.findViewById(R.id.shareLayout).getVisibility());
		activity.findViewById(R.id.nextBtn).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());

		Bitmap framed = Constants.getInstance().shareBitmap;
		// (70,100) lies in the photo's red 100x150 quarter, so the framed picture still carries
		// the photo there.
		assertTrue(TestDevice.isRed(framed.getPixel(70, 100)));
		ShareActivity finish = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
		Bitmap preview = ((BitmapDrawable) ((ImageView) finish.findViewById(R.id.imagePreview)).getDrawable()).getBitmap();
		// The finish screen shows a bitmap equal in pixels to the framed picture but not the same
		// object.
		assertNotSame(framed, preview);
		assertTrue(framed.sameAs(preview));
	}

	@Test
	public void cmsStartAsksForTheStartInterstitialBehindALoadingDialog() throws Exception {
		PhotoShowActivity activity = showCameraPhoto(cameraPhoto());
		// The static mock lasts only for the try block, so the real CMSMain is back afterwards.
		try (MockedStatic<CMSMain> cms = Mockito.mockStatic(CMSMain.class)) {
			activity.cmsStarted();
			cms.verify(() -> CMSMain.showInterstitialForActionID(activity, app.getString(R.string.cms_app_start)));
		}
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The loading dialog opened at start must close once the start interstitial is reported
		// unavailable.
		activity.startInterstitialUnavaiableForActionID(app.getString(R.string.cms_app_start));
		assertFalse(loading.isShowing());
	}
}
