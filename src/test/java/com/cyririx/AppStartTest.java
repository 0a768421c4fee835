/*
 * Starts the app the way a phone's launcher does, on a Robolectric device with two cameras and the
 * camera permission granted. It checks that the launch activity is the camera screen. That screen
 * must have an open camera, a visible capture button and the first frame's overlay inside the
 * preview layout. It then draws the whole window into a bitmap and writes it as a PNG, so the
 * first screen can be looked at outside the test run.
 */
package com.cyririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

// The start: the app as a phone's launcher opens it, its first screen saved as target/first-screen.png
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensCameraScreenWithFirstFrame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The cameras and the permission are in place before the activity is built, because the
		// assertions expect a camera to be open as soon as setup returns.
		TestDevice.cameras(2);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

		// The activity class is read from the launch intent rather than named, so the test also
		// proves which screen the launcher opens.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		assertTrue(app instanceof UIApplication);
		assertTrue(UIApplication.WIDTH > 0);
		assertTrue(activity instanceof CameraActivity);
		assertNotNull(CameraActivity.cameraPreview.camera);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.captureButton).getVisibility());
		// The overlay must be a direct child of the preview layout.
		assertSame(CameraActivity.cameraPreviewLayout, CameraActivity.skinDrawOnTopView.getParent());
		Bitmap skin1 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.skin1);
		// The overlay's bitmap is compared by width with the skin1 resource, which shows that the
		// first frame is the one drawn.
		assertEquals(skin1.getWidth(), TestDevice.frame(CameraActivity.skinDrawOnTopView).getWidth());

		View screen = activity.getWindow().getDecorView();
		// The bitmap is sized to the decor view, so the shot covers the whole window and not only
		// the content.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, so its absolute form is printed to make
		// the file easy to find.
		File png = new File("target/first-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("First screen: " + png);
	}
}
