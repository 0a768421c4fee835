/*
 * Helpers that set up the Robolectric device and feed it test input: camera infos, and JPEG photos
 * with a red top-left quarter plus a check for red pixels. They also read a frame overlay's bitmap
 * by reflection, wait on background work, walk through the storage refusal dialogs and build
 * multi-finger touch events.
 */
package com.cyririx;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

// the Robolectric device the tests run on, and the photos they hand it
final class TestDevice {

	// a back camera, and a front one when count is 2
	static void cameras(int count) {
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		// The capture tests' expected pixel positions rely on these mount angles, 90 for back and
		// 270 for front.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// Any count above 1 still adds just one front camera, at id 1.
		if (count > 1) {
			CameraInfo front = new CameraInfo();
			front.facing = CameraInfo.CAMERA_FACING_FRONT;
			front.orientation = 270;
			ShadowCamera.addCameraInfo(1, front);
		}
	}

	// a white photo with a red top-left quarter, as JPEG bytes
	static byte[] jpeg(int width, int height) {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		// Halves round down, so a 640x480 photo gets a 320x240 red block.
		for (int x = 0; x < width / 2; x++)
			for (int y = 0; y < height / 2; y++)
				photo.setPixel(x, y, Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 95 shifts colours slightly near edges, which is why isRed uses
		// thresholds rather than exact red.
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	static File jpegFile(File dir, int width, int height) throws IOException {
		dir.mkdirs();
		// createTempFile picks a unique name, so repeated calls never overwrite each other.
		File file = File.createTempFile("photo", ".jpg", dir);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(width, height));
		}
		return file;
	}

	static boolean isRed(int pixel) {
		// Thresholds allow for JPEG loss while still telling red from white, which has green near
		// 255.
		return Color.red(pixel) > 200 && Color.green(pixel) < 80;
	}

	// the frame bitmap a DrawOnTopView or DrawOnTopPhotoView draws
	static Bitmap frame(View overlay) throws ReflectiveOperationException {
		// getDeclaredField looks only at the overlay's own class, so the field must be declared
		// there and not in a superclass.
		Field bitmap = overlay.getClass().getDeclaredField("bitmap");
		bitmap.setAccessible(true);
		return (Bitmap) bitmap.get(overlay);
	}

	// runs the main looper until done, while background work goes on
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each round so
		// results posted from background work get run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more after the loop, so success in the last round still
		// passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	// storage refused: the go-to-settings dialog, or the rationale when the system says to show one
	static void assertStorageRefusalDialogs(Activity activity) {
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
		int[] refused = {PackageManager.PERMISSION_DENIED};

		// The first refusal, with no rationale flagged, must show the go-to-settings dialog.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
		assertEquals(activity.getString(R.string.permission_storage_save_settings), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Once the system says to show a rationale, the same refusal must show the rationale
		// dialog instead.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
		assertEquals(activity.getString(R.string.permission_storage_save), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static MotionEvent touch(int action, float... xy) {
		// Coordinates come as x,y pairs, and integer division drops an odd trailing value.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids match their index, so pointer 1 is the second pair.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event time are 0, meta and button state 0, precision 1 by 1, and device, edge
		// flags, source and flags all 0.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
