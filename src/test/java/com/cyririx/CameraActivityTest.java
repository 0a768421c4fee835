package com.cyririx;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import com.cyririx.helpers.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	// the device's camera hands the picture callback a real JPEG, as a phone does
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(TestDevice.jpeg(640, 480), camera);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final int[] skins = {R.drawable.skin1, R.drawable.skin2, R.drawable.skin3};

	@Before
	public void firstFrameBackCamera() {
		CameraActivity.currentIdSkin = 1;
		CameraActivity.currentCameraId = 0;
	}

	private CameraActivity start(int cameras) {
		TestDevice.cameras(cameras);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		return Robolectric.buildActivity(CameraActivity.class).setup().get();
	}

	private void assertFrame(int number) throws ReflectiveOperationException {
		assertEquals(number, CameraActivity.currentIdSkin);
		Bitmap skin = BitmapFactory.decodeResource(app.getResources(), skins[number - 1]);
		assertEquals(skin.getWidth(), TestDevice.frame(CameraActivity.skinDrawOnTopView).getWidth());
		assertEquals(CameraActivity.cameraPreviewLayout, CameraActivity.skinDrawOnTopView.getParent());
	}

	// on a phone the preview surface is ready before any switch, and its surfaceChanged sets the back camera up;
	// Robolectric gives no surface, so the test takes that step
	private void surfaceReady() {
		CameraActivity.cameraPreview.setBackCameraParams();
	}

	@Test
	public void nextAndPreviousFrameWrapAround() throws Exception {
		CameraActivity activity = start(2);
		activity.findViewById(R.id.PrevImageView).performClick();
		assertFrame(3);
		activity.findViewById(R.id.NextImageView).performClick();
		assertFrame(1);
		activity.findViewById(R.id.NextImageView).performClick();
		assertFrame(2);
	}

	@Test
	public void swapSwitchesToTheFrontCameraAndBack() {
		CameraActivity activity = start(2);
		surfaceReady();
		Camera back = CameraActivity.cameraPreview.camera;
		activity.findViewById(R.id.swapCameraImageView).performClick();
		Camera front = CameraActivity.cameraPreview.camera;
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		// set up by setFrontCameraParams
		assertEquals(CameraActivity.cameraPreview.getHolder(), shadowOf(front).getPreviewDisplay());
		assertEquals(90, shadowOf(front).getDisplayOrientation());
		assertTrue(shadowOf(front).isPreviewing());

		activity.findViewById(R.id.swapCameraImageView).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isReleased());
		assertTrue(shadowOf(CameraActivity.cameraPreview.camera).isPreviewing());
	}

	@Test
	public void swapIsHiddenWithOneCamera() {
		CameraActivity activity = start(1);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.swapCameraImageView).getVisibility());
	}

	@Test
	public void captureRefusedStorageShowsSettingsOrRationale() {
		CameraActivity activity = start(2);
		activity.findViewById(R.id.captureButton).performClick();
		TestDevice.assertStorageRefusalDialogs(activity);
	}

	private Bitmap capture(CameraActivity activity) throws InterruptedException {
		activity.findViewById(R.id.captureButton).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		shadowOf(app).clearNextStartedActivities();
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		TestDevice.await(() -> shadowOf(app).peekNextStartedActivity() != null);

		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(PhotoShowActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("camera", edit.getStringExtra("activity"));
		File photo = new File(edit.getStringExtra("photoPath"));
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name));
		assertEquals(folder, photo.getParentFile());
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(CameraActivity.cameraPreview.getWidth(), saved.getWidth());
		assertEquals(CameraActivity.cameraPreview.getHeight(), saved.getHeight());
		return saved;
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void capturedPhotoIsSavedTurnedScaledAndOpenedForEditing() throws Exception {
		CameraActivity activity = start(2);
		activity.findViewById(R.id.NextImageView).performClick();
		Bitmap saved = capture(activity);
		// the photo's red top-left quarter is turned to the top right
		assertTrue(TestDevice.isRed(saved.getPixel(saved.getWidth() - 10, 10)));
		assertFalse(TestDevice.isRed(saved.getPixel(10, 10)));
		assertEquals(2, Constants.getInstance().currSkin);
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void frontCameraPhotoIsTurnedAndMirrored() throws Exception {
		CameraActivity activity = start(2);
		surfaceReady();
		activity.findViewById(R.id.swapCameraImageView).performClick();
		Bitmap saved = capture(activity);
		// turned to the bottom left, then mirrored to the bottom right
		assertTrue(TestDevice.isRed(saved.getPixel(saved.getWidth() - 10, saved.getHeight() - 10)));
		assertFalse(TestDevice.isRed(saved.getPixel(10, saved.getHeight() - 10)));
	}
}
