/*
 * Drives the camera screen on Robolectric through frame paging with wraparound and back/front
 * camera swaps. It also covers reopening the camera after the preview surface is recreated,
 * devices with no front camera or with a busy one, refused storage, and capture through to the
 * edit screen. Three shadows stand in where Robolectric's own camera and surface would not do.
 * JpegCamera returns a real JPEG, DeviceCamera fails the way Camera.open does on a device, and
 * ReadySurfaceView hands out a surface. The activity keeps its state in static fields, so @Before
 * resets the frame, the camera id and the busy id before each test.
 */
package com.cyririx;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cyririx.customComponents.CameraPreview;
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
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	// the device's camera hands the picture callback a real JPEG, as a phone does
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Robolectric injects the shadowed Camera here, and it is passed back to the callback as
		 * the camera that took the picture.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback runs, synchronously, and shutter and raw are ignored. The
			// 640x480 photo has a red top-left quarter, so the capture tests can see how it was
			// turned.
			jpeg.onPictureTaken(TestDevice.jpeg(640, 480), camera);
		}
	}

	// a device's Camera.open: it throws for an id the device lacks and for a camera another app holds
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static int busy;

		@Implementation
		protected static Camera open(int cameraId) {
			// For example, with only id 0 registered, getNumberOfCameras is 1, so opening id 1
			// throws, as on a phone without that camera.
			if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras() || cameraId == busy)
				throw new RuntimeException("Fail to connect to camera service");
			// Valid and free ids fall through to ShadowCamera's own open, so its bookkeeping, such
			// as the last opened id, still works.
			return ShadowCamera.open(cameraId);
		}
	}

	// a preview surface, as a phone's window gives one
	@Implements(SurfaceView.class)
	public static class ReadySurfaceView extends ShadowSurfaceView {
		/**
		 * One holder is kept per shadow, so every getHolder call returns the same object, and its
		 * getSurface gives a Surface where the default would not.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return new Surface();
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Indexed by frame number minus one, so frame 1 is skin1.
	 */
	private final int[] skins = {R.drawable.skin1, R.drawable.skin2, R.drawable.skin3};

	@Before
	public void firstFrameBackCamera() {
		// These statics outlive a test, so each test starts on frame 1 with the back camera
		// whatever the previous test left.
		CameraActivity.currentIdSkin = 1;
		CameraActivity.currentCameraId = 0;
		DeviceCamera.busy = -1;
	}

	/**
	 * The cameras and the permission are set before building so that setup can open a camera.
	 */
	private CameraActivity start(int cameras) {
		TestDevice.cameras(cameras);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		return Robolectric.buildActivity(CameraActivity.class).setup().get();
	}

	/**
	 * Checks the frame number two ways, by the static counter and by the overlay's bitmap width
	 * against the matching skin. It also checks that the overlay still sits in the preview layout
	 * after the change.
	 */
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
		// From frame 1, Prev wraps to 3 and Next from 3 wraps to 1, so the three frames form a
		// ring.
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
		// The back camera is kept so its release can be checked after the swap.
		Camera back = CameraActivity.cameraPreview.camera;
		activity.findViewById(R.id.swapCameraImageView).performClick();
		Camera front = CameraActivity.cameraPreview.camera;
		// Id 1 is the front camera that TestDevice.cameras registers.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		// set up by setFrontCameraParams
		assertEquals(CameraActivity.cameraPreview.getHolder(), shadowOf(front).getPreviewDisplay());
		assertEquals(90, shadowOf(front).getDisplayOrientation());
		// The front camera must be previewing on the preview's holder right after the swap, with
		// no surface callback in between.
		assertTrue(shadowOf(front).isPreviewing());

		activity.findViewById(R.id.swapCameraImageView).performClick();
		// The second swap goes back to id 0, releases the front camera and previews on the new
		// back camera.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isReleased());
		assertTrue(shadowOf(CameraActivity.cameraPreview.camera).isPreviewing());
	}

	@Test
	@Config(shadows = ReadySurfaceView.class)
	public void recreatedSurfaceReopensTheCameraInUse() {
		CameraActivity activity = start(2);
		surfaceReady();
		activity.findViewById(R.id.swapCameraImageView).performClick();
		CameraPreview preview = CameraActivity.cameraPreview;
		// These three calls stand in for the callbacks a phone sends when the preview surface is
		// torn down and rebuilt, with a 1080x1920 size. Afterwards the front camera (id 1) must be
		// open again, not the back one.
		preview.surfaceDestroyed(preview.getHolder());
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), PixelFormat.OPAQUE, 1080, 1920);
		// preview.camera is read after the callbacks, so this checks the camera the preview holds
		// now, which must not be a released one.
		assertFalse(shadowOf(preview.camera).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(preview.camera).isPreviewing());
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void swapWithoutFrontCameraKeepsTheBackCamera() {
		// A default CameraInfo faces back. getNumberOfCameras is therefore 2 and DeviceCamera
		// would open id 1, so staying on id 0 shows the swap goes by which way a camera faces.
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo()); // a second back camera
		CameraActivity activity = start(1);
		surfaceReady();
		activity.findViewById(R.id.swapCameraImageView).performClick();
		assertEquals(0, CameraActivity.currentCameraId);
		assertTrue(shadowOf(CameraActivity.cameraPreview.camera).isPreviewing());
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void busyCameraIsReportedAndNothingCrashes() {
		// Camera 1 is held elsewhere, so opening the front camera throws in DeviceCamera.open.
		DeviceCamera.busy = 1;
		CameraActivity activity = start(2);
		surfaceReady();
		activity.findViewById(R.id.swapCameraImageView).performClick();
		// The failure must surface as this toast, not as an exception out of the click.
		assertEquals(activity.getString(R.string.failedToOpenCamera), ShadowToast.getTextOfLatestToast());

		// The toast is cleared so that the next assertion can only see a toast raised by the
		// capture.
		ShadowToast.reset();
		// Storage is granted so the capture gets past the permission request and reaches the
		// camera.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		activity.findViewById(R.id.captureButton).performClick();
		assertEquals(activity.getString(R.string.failedToOpenCamera), ShadowToast.getTextOfLatestToast());
		// lockedClick must be back to false after the failed capture.
		assertFalse(CameraActivity.lockedClick);
	}

	@Test
	public void swapIsHiddenWithOneCamera() {
		CameraActivity activity = start(1);
		// With one camera the swap button is hidden, not removed, so the layout keeps its space.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.swapCameraImageView).getVisibility());
	}

	@Test
	public void captureRefusedStorageShowsSettingsOrRationale() {
		CameraActivity activity = start(2);
		// No storage permission is granted, so the click asks for it, and the helper answers with
		// refusals.
		activity.findViewById(R.id.captureButton).performClick();
		TestDevice.assertStorageRefusalDialogs(activity);
	}

	/**
	 * Presses capture, grants storage in answer to the request and waits for the edit screen to
	 * start. It then checks the photo's folder, the time in its name and that its size matches the
	 * preview, and returns it decoded.
	 */
	private Bitmap capture(CameraActivity activity) throws InterruptedException {
		// The pattern is fixed-width digits, so comparing the strings orders them by time. Before
		// and after stamps bound the time in the name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String before = dateFormat.format(new Date());
		activity.findViewById(R.id.captureButton).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// The shadow grant makes later permission checks pass, and the result call below is what a
		// phone delivers after the dialog.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Cleared so that the wait below only sees an activity started by the capture.
		shadowOf(app).clearNextStartedActivities();
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		// The photo is saved while the main looper is idled in a loop, so the test waits for the
		// edit screen instead of checking at once.
		TestDevice.await(() -> shadowOf(app).peekNextStartedActivity() != null);

		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(PhotoShowActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("camera", edit.getStringExtra("activity"));
		File photo = new File(edit.getStringExtra("photoPath"));
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name));
		assertEquals(folder, photo.getParentFile());
		// named by its date and 24-hour time, so a photo of another month or half-day keeps its own file
		String taken = photo.getName().substring("Picture_".length(), photo.getName().length() - ".jpg".length());
		assertTrue(taken.compareTo(before) >= 0 && taken.compareTo(dateFormat.format(new Date())) <= 0);
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		// The saved size equals the preview's, not the 640x480 JPEG's, so the photo is scaled to
		// the preview.
		assertEquals(CameraActivity.cameraPreview.getWidth(), saved.getWidth());
		assertEquals(CameraActivity.cameraPreview.getHeight(), saved.getHeight());
		return saved;
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void capturedPhotoIsSavedTurnedScaledAndOpenedForEditing() throws Exception {
		CameraActivity activity = start(2);
		// Next moves to frame 2, which the capture must carry over to Constants.currSkin.
		activity.findViewById(R.id.NextImageView).performClick();
		Bitmap saved = capture(activity);
		// the photo's red top-left quarter is turned to the top right
		assertTrue(TestDevice.isRed(saved.getPixel(saved.getWidth() - 10, 10)));
		// A white top left rules out a photo saved unturned.
		assertFalse(TestDevice.isRed(saved.getPixel(10, 10)));
		assertEquals(2, Constants.getInstance().currSkin);
	}

	@Test
	public void photoThatCannotBeDecodedLeavesTheCameraReady() throws Exception {
		CameraActivity activity = start(2);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		activity.findViewById(R.id.captureButton).performClick(); // Robolectric's camera hands over no image data
		// The test takes pDialog going back to null as the end of the capture's work.
		TestDevice.await(() -> CameraActivity.pDialog == null);
		// A photo that can't be decoded must not open the edit screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(CameraActivity.lockedClick);
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void frontCameraPhotoIsTurnedAndMirrored() throws Exception {
		CameraActivity activity = start(2);
		surfaceReady();
		// The swap needs surfaceReady first, so the back camera is set up before it is released.
		activity.findViewById(R.id.swapCameraImageView).performClick();
		Bitmap saved = capture(activity);
		// turned to the bottom left, then mirrored to the bottom right
		assertTrue(TestDevice.isRed(saved.getPixel(saved.getWidth() - 10, saved.getHeight() - 10)));
		// A white bottom left proves that the mirror step ran after the turn.
		assertFalse(TestDevice.isRed(saved.getPixel(10, saved.getHeight() - 10)));
	}
}
