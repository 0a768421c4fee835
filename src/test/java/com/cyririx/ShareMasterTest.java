/*
 * Tests the save and share buttons on the finish screen against a picture placed in
 * Constants.shareBitmap before the screen starts. Saving must write one PNG equal to that picture
 * into the app's Pictures folder and ask the media store to scan it. Refused storage brings the
 * settings or rationale dialog. Facebook, Twitter and the generic share each build a send intent
 * carrying the picture file, the text with the store address and the subject. After a share, the
 * ad is shown once on return.
 */
package com.cyririx;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.times;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.cyririx.helpers.Constants;
import com.kovacnicaCmsLibrary.CMSMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// the save and share buttons, here on the finish screen
@RunWith(RobolectricTestRunner.class)
public class ShareMasterTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Bitmap picture;
	private ActivityController<ShareActivity> controller;
	private ShareActivity activity;

	@Before
	public void finishScreen() {
		// A 120x160 picture with a red top-left quarter, decoded from JPEG bytes and stored in
		// Constants before the activity is built.
		byte[] jpeg = TestDevice.jpeg(120, 160);
		picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		Constants.getInstance().shareBitmap = picture;
		// The controller is kept so tests can drive pause and resume later.
		controller = Robolectric.buildActivity(ShareActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
	}

	@Test
	public void saveWritesThePictureToTheGallery() throws Exception {
		TestMediaStore media = TestMediaStore.install();
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		activity.findViewById(R.id.saveGalleryImageView).performClick();
		// The test waits for the success toast, idling the looper, before it looks at the folder.
		TestDevice.await(() -> app.getString(R.string.ImageSavedToGalleryMessage).equals(ShadowToast.getTextOfLatestToast()));

		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name));
		// Only .png files are counted, so one save must leave exactly one.
		File[] saved = folder.listFiles((dir, name) -> name.endsWith(".png"));
		assertEquals(1, saved.length);
		// PNG is lossless, so the file must decode to the picture pixel for pixel.
		assertTrue(picture.sameAs(BitmapFactory.decodeFile(saved[0].getPath())));
		TestDevice.await(() -> !media.scanned.isEmpty());
		// The scan request must name the saved file by its canonical path.
		assertEquals("scan_file " + saved[0].getCanonicalPath(), media.scanned.get(0));
	}

	@Test
	public void saveRefusedStorageShowsSettingsOrRationale() {
		activity.findViewById(R.id.saveGalleryImageView).performClick();
		TestDevice.assertStorageRefusalDialogs(activity);
	}

	private void install(String packageName) throws Exception {
		ComponentName composer = new ComponentName(packageName, packageName + ".Composer");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(composer);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("image/*");
		packages.addIntentFilterForActivity(composer, send);
	}

	private void assertSendsThePicture(Intent send) {
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(picture.sameAs(BitmapFactory.decodeFile(stream.getPath())));
		// The text is the message, a space, and the store page address for this app's package.
		String link = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
		assertEquals(app.getString(R.string.message) + " " + link, send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(app.getString(R.string.title), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void facebookGetsThePictureAndSuccessIsReportedOnceBack() throws Exception {
		install("com.facebook.katana");
		activity.findViewById(R.id.facebookImageView).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		// The send intent targets the Facebook package directly, not through a chooser.
		assertEquals("com.facebook.katana", send.getComponent().getPackageName());
		assertSendsThePicture(send);

		try (MockedStatic<CMSMain> cms = Mockito.mockStatic(CMSMain.class)) {
			// Two pause and resume rounds but exactly one interstitial call, so only the first
			// return after a share shows the ad.
			controller.pause().resume().pause().resume();
			cms.verify(() -> CMSMain.showInterstitialForActionID(activity, app.getString(R.string.cms_save_or_share)), times(1));
		}
	}

	@Test
	public void twitterNotInstalledSendsNothingAndSaysSo() throws Exception {
		// Only Facebook is installed, so the Twitter button finds no app to send to.
		install("com.facebook.katana");
		activity.findViewById(R.id.twitterImageView).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.twitter_not_installed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOpensAChooserWithThePicture() {
		activity.findViewById(R.id.shareImageView).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent rides inside the chooser as EXTRA_INTENT.
		assertSendsThePicture(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
	}
}
