/*
 * Runs a portrait camera screen that shows a live preview with a drawable "skin" overlay on top,
 * and lets the user cycle through skins, switch between back and front cameras, and capture a
 * photo. onCreate calls init to list the skin drawables, decode the current skin and inflate the
 * control overlay, then stacks the CameraPreview and a DrawOnTopView inside cameraPreviewLayout. A
 * capture click first passes a storage-permission check and then calls CameraPreview.takePicture,
 * and the PhotoSavedListener callback opens PhotoShowActivity. The open camera lives in
 * cameraPreview.camera: onPause releases it and onResume reopens it, while static fields such as
 * currentIdSkin and currentCameraId keep the selection across pauses and are reset only when the
 * activity finishes.
 */
package com.cyririx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.cyririx.customComponents.CameraPreview;
import com.cyririx.customComponents.DrawOnTopView;
import com.cyririx.helpers.Constants;
import com.cyririx.helpers.LoadingManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Deprecation warnings are suppressed because the class relies on android.hardware.Camera and
 * Display.getWidth/getHeight.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends CMSActivity implements OnClickListener, PhotoHandler.PhotoSavedListener {

    /**
     * Set to true only after swapCamera has reopened a camera and restarted its preview.
     */
    public static boolean inPreview = false;

    private ImageView nextImageView, prevImageView;
    /**
     * Both codes are handled in onRequestPermissionsResult; 102 is also the request code for the
     * app-settings screen, so onActivityResult rechecks storage when the user comes back from it.
     */
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
    static final int REQUEST_CAMERA_CODE = 103;
    Bitmap bitmap;
    public static CameraPreview cameraPreview;
    LinearLayout buttonsLayer;
    public static ProgressDialog pDialog;
    LayoutInflater inflater = null;
    /**
     * 0 selects camera id 0, which is treated as the back camera; any other value came from
     * findFrontFacingCamera. Being static, it survives activity recreation until onPause resets it
     * on finish.
     */
    public static int currentCameraId = 0;
    public static Display display;
    public CameraActivity activity;
    public static float scaleFactorX = 1;
    public static float scaleFactorY = 1;
    /**
     * Starts as the display density and is enlarged in onCreate for large screens.
     */
    static float Scale;
    static int height;
    static int width;
    /**
     * Count of every drawable whose name begins with "skin", filled by init through listRaw; it is
     * the upper bound that displayNext and displayPrev wrap around.
     */
    public static int NumOfSkins = 0;
    public static RelativeLayout MainRelLay;
    public ArrayList<Integer> resources;
    public ArrayList<String> names;
    static DrawOnTopView skinDrawOnTopView;
    /**
     * 1-based skin index, resolved to drawable "skin<N>" or, if that does not exist,
     * "skin<N>_locked".
     */
    static int currentIdSkin = 1;
    ImageView captureImageView;
    public static String photoPath = null;
    /**
     * Set to true whenever the activity pauses without finishing, which makes cameraResume rebuild
     * the camera and overlay on return.
     */
    public static boolean skinSelectedFromGallery = false;

    /**
     * Blocks further capture clicks once takePicture has been called; the permission and
     * activity-result callbacks and a reopened camera clear it again.
     */
    public static boolean lockedClick = false;
    RelativeLayout adView;

    private ImageView swapCameraImageView;

    public static RelativeLayout cameraPreviewLayout;

    /**
     * Height of adView recorded when a banner is placed.
     */
    public static int bannerHeight = 0;


    /**
     * SYSTEM_UI_FLAG_LOW_PROFILE dims the system bars; it exists only from API 14, hence the
     * SDK_INT > 13 check.
     */
    public void darkSoftKey() {

        if (Build.VERSION.SDK_INT > 13) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();  // deprecated
        height = display.getHeight();
        lockedClick = false;

        // Density scale factor, e.g. 3.0 on a 480 dpi screen, before the size boost below.
        Scale = getResources().getDisplayMetrics().density;

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // init must run here, before the layout code below, because it creates cameraPreview,
        // buttonsLayer and the skin bitmap that these views use.
        init();

        // screen diagonal in inches, used to scale up on larger devices
        double x = Math.sqrt(metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels);
        // Pixel diagonal divided by dpi gives inches: 1080x1920 at 480 dpi gives about 2203 / 480
        // = 4.6 inches, so Scale is unchanged, while 1600x2560 at 320 dpi gives about 3019 / 320 =
        // 9.4 inches, so Scale doubles.
        double screenInches = x / (double) metrics.densityDpi;

        if (screenInches > 9.0) {
            Scale *= 2;
        } else if (screenInches > 6.0) {
            Scale *= 1.5;
        }

        MainRelLay = new RelativeLayout(this);
        MainRelLay.setLayoutParams(new LayoutParams
                (LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
        // The activity handles clicks on the root layout too, but onClick acts only on the four
        // control ids.
        MainRelLay.setOnClickListener(this);

        // The overlay draws the bitmap that init decoded for currentIdSkin.
        skinDrawOnTopView = new DrawOnTopView(this, bitmap);

        cameraPreviewLayout = new RelativeLayout(this);

        cameraPreviewLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        // The preview goes in first so that the skin overlay added later is drawn above it.
        cameraPreviewLayout.addView(cameraPreview);

        RelativeLayout prewCamWithSwitchLayout = new RelativeLayout(this);

        RelativeLayout.LayoutParams prewCamLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        prewCamWithSwitchLayout.setLayoutParams(prewCamLayoutParams);

        cameraPreviewLayout.addView(prewCamWithSwitchLayout);

        RelativeLayout.LayoutParams skinLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        skinDrawOnTopView.setLayoutParams(skinLayoutParams);

        cameraPreviewLayout.addView(skinDrawOnTopView);

        MainRelLay.addView(cameraPreviewLayout);

        skinDrawOnTopView.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        // buttonsLayer is added as extra content over MainRelLay, so the inflated controls sit
        // above both the preview and the skin overlay.
        setContentView(MainRelLay);
        addContentView(buttonsLayer, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

    }


    /**
     * Returns the height of the on-screen navigation bar as real display height minus usable
     * height, e.g. 1920 - 1794 = 126 pixels; below API 17 getRealMetrics does not exist and 0 is
     * returned.
     */
    @SuppressLint("NewApi")
    private int getSoftbuttonsbarHeight() {
        // getRealMetrics is only available with API 17 and +
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    /**
     * Each focus change gives the current skin overlay fresh wrap-content params, which drops any
     * layout rules set on it earlier, such as displayNext's centering.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        RelativeLayout.LayoutParams skinLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        skinDrawOnTopView.setLayoutParams(skinLayoutParams);


        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Uses reflection over the generated R.drawable fields and keeps every field whose name starts
     * with preFix, storing the name and its resource id at matching indexes of names and
     * resources. Each call replaces both lists.
     */
    public void listRaw(String preFix) {

        Field[] fields = R.drawable.class.getFields();
        int resImg = 0;

        resources = new ArrayList<Integer>();
        names = new ArrayList<String>();

        for (Field field : fields) {
            if (field.getName().startsWith(preFix)) {
                // Looks the id up by name instead of reading the field value; for a name taken
                // from R.drawable the two give the same id.
                resImg = getResources().getIdentifier(field.getName(), "drawable", getPackageName());
                names.add(field.getName());
                resources.add(resImg);
            }
        }
    }

    /**
     * Prepares everything onCreate assembles: the skin list and count, the bitmap for
     * currentIdSkin, the CameraPreview and the inflated overlay_skin controls with their click
     * listeners.
     */
    private void init() {

        listRaw("skin");

        NumOfSkins = resources.size();

        // With currentIdSkin 1 this looks for "skin1" and, if that is missing, "skin1_locked".
        int res = getResources().getIdentifier("skin" + String.valueOf(currentIdSkin), "drawable", getPackageName());

        // fall back to the locked variant of the skin
        if (res == 0)
            res = getResources().getIdentifier("skin" + String.valueOf(currentIdSkin) + "_locked", "drawable", getPackageName());

        bitmap = BitmapFactory.decodeResource(getResources(), res);

        cameraPreview = new CameraPreview(this, activity);

        // add control buttons
        buttonsLayer = new LinearLayout(this);
        inflater = LayoutInflater.from(getBaseContext());
        View view = inflater.inflate(R.layout.overlay_skin, null);
        ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        buttonsLayer.addView(view, layoutParamsControl);

        nextImageView = (ImageView) view.findViewById(R.id.NextImageView);
        nextImageView.setOnClickListener(this);

        prevImageView = (ImageView) view.findViewById(R.id.PrevImageView);
        prevImageView.setOnClickListener(this);

        swapCameraImageView = (ImageView) view.findViewById(R.id.swapCameraImageView);
        swapCameraImageView.setOnClickListener(this);

        // One camera leaves nothing to swap to, so the swap button is hidden but keeps its space.
        if (Camera.getNumberOfCameras() == 1) {

            swapCameraImageView.setVisibility(View.INVISIBLE);

        } else if (Camera.getNumberOfCameras() == 0) {

            // finish only schedules the close, so the rest of init still runs and finds the
            // remaining views.
            finish();

        }

        adView = (RelativeLayout) view.findViewById(R.id.adView);

        captureImageView = (ImageView) view.findViewById(R.id.captureButton);
        captureImageView.setOnClickListener(this);
    }

    private void onTakePictureClicked() {

        pDialog = new ProgressDialog(this);

        // If the camera was released, for example after a failed swap, it is reopened and its
        // preview restarted before capture; if reopening fails, a toast is shown and nothing is
        // captured.
        if (this.cameraPreview.camera == null) {
            if (safeCameraOpen(currentCameraId)) {
                this.cameraPreview.startPreview();
                lockedClick = false;
                cameraResume();
            } else {
                Toast.makeText(CameraActivity.this,getString(R.string.failedToOpenCamera), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // lockedClick is set right after takePicture so that repeated taps cannot start a second
        // capture while the first is in progress.
        this.cameraPreview.takePicture();
        lockedClick = true;
        // The chosen skin index is stored in the shared Constants instance for later screens.
        Constants.getInstance().currSkin = currentIdSkin;

    }

    @Override
    public void onClick(View v) {

        // Capture is matched against the layout id, while the other buttons are matched against
        // their views' own ids.
        if (v.getId() == R.id.captureButton) {

            // While a capture is in progress the tap is ignored.
            if(!lockedClick) {
                checkPermissionAndRun();
            }

        } else if (v.getId() == swapCameraImageView.getId()) {

            swapCamera();

        } else if (v.getId() == nextImageView.getId()) {

            displayNext();

        } else if (v.getId() == prevImageView.getId()) {

            displayPrev();

        }

    }


    /**
     * Storage write permission is needed before capturing; if it is missing, the request result
     * comes back through onRequestPermissionsResult with code 102, which then starts the capture.
     */
    public void checkPermissionAndRun() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{(Manifest.permission.WRITE_EXTERNAL_STORAGE)}, REQUEST_EXTERNAL_STORAGE_CODE);

        } else {

            onTakePictureClicked();

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // Only the first grant result is checked, since each request here asks for one
            // permission; an empty result, as when the request is interrupted, leaves lockedClick
            // untouched.
            if(grantResults.length > 0) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A granted camera request (103) needs no action here; only a granted storage
                    // request starts the capture.
                    switch (requestCode) {

                        case REQUEST_EXTERNAL_STORAGE_CODE:

                            onTakePictureClicked();

                            break;

                    }

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    switch (requestCode) {

                        case REQUEST_EXTERNAL_STORAGE_CODE:

                            // true means the user denied without choosing not to be asked again,
                            // so a dialog offers to request again; otherwise only the settings
                            // screen can grant it.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.permission_denied));
                                builder.setMessage(getString(R.string.permission_storage_save));

                                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);

                                    }
                                });

                                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                builder.show();

                            } else {

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.permission_denied));
                                builder.setMessage(getString(R.string.permission_storage_save_settings));

                                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        // The settings screen is started with the storage request
                                        // code so that onActivityResult checks the permission on
                                        // return and starts the capture if it was granted.
                                        startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);

                                    }
                                });

                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                builder.show();

                            }

                            break;

                        case REQUEST_CAMERA_CODE:

                            // Same two-way choice for the camera permission: ask again while the
                            // system still allows it, otherwise send the user to settings.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.permission_denied));
                                builder.setMessage(getString(R.string.permission_camera));

                                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_CODE);

                                    }
                                });

                                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                builder.show();

                            } else {

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.permission_denied));
                                builder.setMessage(getString(R.string.permission_camera_settings));

                                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        // The storage code is used here as well, so
                                        // onActivityResult rechecks storage and then, for any
                                        // code, finishes the activity if the camera permission is
                                        // still missing.
                                        startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);

                                    }
                                });

                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Declining to open settings without camera permission
                                        // closes the screen, since there is nothing to preview.
                                        finish();

                                    }
                                });

                                builder.show();
                            }

                            break;
                    }

                }
                // Any answer to a permission request unlocks the capture button again.
                lockedClick = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from settings, a newly granted storage permission immediately starts the
        // pending capture.
        if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                onTakePictureClicked();
            }
        }

        // This check runs for every result code, so coming back from any started activity without
        // camera permission closes the screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            finish();

        }

        lockedClick = false;


    }

    /**
     * Replaces the overlay with the next skin, wrapping from the last to the first: with 3 skins,
     * 3 goes to 1 and 1 goes to 2.
     */
    private void displayNext() {

        cameraPreviewLayout.removeView(skinDrawOnTopView);

        // The old overlay is removed before this check, so if currentIdSkin already exceeds
        // NumOfSkins the overlay is removed and not replaced.
        if (currentIdSkin <= NumOfSkins) {
            if (currentIdSkin == NumOfSkins) {
                currentIdSkin = 1;
            } else {
                currentIdSkin++;
            }

            // Same lookup as init: "skin<N>" first, then "skin<N>_locked".
            int res = getResources().getIdentifier("skin" + String.valueOf(currentIdSkin), "drawable", getPackageName());

            if (res == 0)
                res = getResources().getIdentifier("skin" + String.valueOf(currentIdSkin) + "_locked", "drawable", getPackageName());

            bitmap = BitmapFactory.decodeResource(getResources(), res);

            // A new DrawOnTopView is built for each skin instead of updating the existing one.
            skinDrawOnTopView = new DrawOnTopView(this, bitmap);

            RelativeLayout.LayoutParams skinLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // Only displayNext centers the overlay horizontally; displayPrev and cameraResume add
            // it without that rule.
            skinLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            skinDrawOnTopView.setLayoutParams(skinLayoutParams);

            cameraPreviewLayout.addView(skinDrawOnTopView);

            RelativeLayout.LayoutParams swapLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // Each next step also places the swap button below adView at the right edge, the same
            // placement bannerAvaiableForActionID uses.
            swapLayoutParams.addRule(RelativeLayout.BELOW, adView.getId());
            swapLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            swapCameraImageView.setLayoutParams(swapLayoutParams);
        }
    }

    /**
     * Mirror of displayNext going backwards, wrapping from the first to the last: with 3 skins, 1
     * goes to 3 and 3 goes to 2.
     */
    private void displayPrev() {

        cameraPreviewLayout.removeView(skinDrawOnTopView);

        if (currentIdSkin >= 1) {
            if (currentIdSkin == 1) {
                currentIdSkin = NumOfSkins;
            } else {
                currentIdSkin--;
            }
            int res = getResources().getIdentifier("skin" + String.valueOf(currentIdSkin), "drawable", getPackageName());

            if (res == 0)
                res = getResources().getIdentifier("skin" + String.valueOf(currentIdSkin) + "_locked", "drawable", getPackageName());

            bitmap = BitmapFactory.decodeResource(getResources(), res);

            skinDrawOnTopView = new DrawOnTopView(CameraActivity.this, bitmap);

            RelativeLayout.LayoutParams skinLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            skinDrawOnTopView.setLayoutParams(skinLayoutParams);

            cameraPreviewLayout.addView(skinDrawOnTopView);
        }
    }

    /**
     * Called from onPhotoSaved; passes the current static photoPath and marks the caller as
     * "camera", and stores the skin index in Constants before starting PhotoShowActivity.
     */
    void openPicturePreview() {

        final Intent photoPreviewIntent = new Intent(CameraActivity.this,
                PhotoShowActivity.class);
        photoPreviewIntent.putExtra("photoPath", photoPath);
        photoPreviewIntent.putExtra("activity", "camera");
        Constants.getInstance().currSkin = currentIdSkin;
        startActivity(photoPreviewIntent);

    }

    /**
     * Returns the id of the first camera reporting CAMERA_FACING_FRONT, or -1 if none does.
     */
    private int findFrontFacingCamera() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                Log.d("findFrontCamera", "Camera found");
                break;
            }
        }
        return cameraId;
    }

    private void swapCamera() {

        // The current camera is stopped and released before another one is opened.
        if (this.cameraPreview.camera != null) {
            System.out.println("flipcamera");
            this.cameraPreview.camera.stopPreview();
            this.cameraPreview.camera.release();
        }

        // From camera 0 it switches to the front camera when one exists; from any other id, or
        // when there is no front camera, it goes back to id 0.
        if (currentCameraId == 0 && findFrontFacingCamera() != -1) {
            currentCameraId = findFrontFacingCamera();
            if (!safeCameraOpen(currentCameraId)) {
                Toast.makeText(CameraActivity.this,getString(R.string.failedToOpenCamera), Toast.LENGTH_SHORT).show();
                return;
            }
            // The preview is stopped before setting the front or back parameters and then
            // restarted, so the new parameters take effect on a stopped preview.
            this.cameraPreview.camera.stopPreview();
            this.cameraPreview.setFrontCameraParams();
            this.cameraPreview.camera.startPreview();

        } else {
            currentCameraId = 0;
            if (!safeCameraOpen(0)) {
                Toast.makeText(CameraActivity.this,getString(R.string.failedToOpenCamera), Toast.LENGTH_SHORT).show();
                return;
            }
            this.cameraPreview.camera.stopPreview();
            this.cameraPreview.setBackCameraParams();
            this.cameraPreview.camera.startPreview();
        }

        // Reached only when a camera opened; both failure paths return early after the toast.
        inPreview = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A finishing activity resets the static selection so the next launch starts on camera 0
        // with skin 1; a mere pause sets skinSelectedFromGallery so cameraResume rebuilds the
        // state on return.
        if (isFinishing()) {
            skinSelectedFromGallery = false;
            currentCameraId = 0;
            currentIdSkin = 1;
        } else
            skinSelectedFromGallery = true;

        // The camera is released on every pause so it is free for other apps; onResume reopens it.
        releaseCamera();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Without camera permission the screen closes; otherwise the camera is reopened only if
        // onPause or a failed open left it null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            finish();

        } else {

            if (this.cameraPreview.camera == null) {

                if (safeCameraOpen(currentCameraId)) {

                    this.cameraPreview.startPreview();
                    lockedClick = false;
                    cameraResume();

                } else {

                    Toast.makeText(CameraActivity.this,getString(R.string.failedToOpenCamera), Toast.LENGTH_SHORT).show();

                }

            }
        }
    }

    /**
     * Returns true only if Camera.open gave a camera; Camera.open throws if the camera is in use
     * or unavailable, and that is caught, logged and reported as false.
     */
    private boolean safeCameraOpen(int id) {
        boolean qOpened = false;

        try {
            // Any camera this activity still holds is released first, since a second open of the
            // same device would fail.
            releaseCamera();
            this.cameraPreview.camera = Camera.open(id);
            if (this.cameraPreview.camera != null) {
                qOpened = true;
            } else {
                qOpened = false;
            }

        } catch (Exception e) {
            Log.e(getString(R.string.app_name), getString(R.string.failedToOpenCamera));
            e.printStackTrace();
        }

        return qOpened;
    }

    /**
     * Setting the field to null after release is what makes the null checks in onResume and
     * onTakePictureClicked reopen the camera.
     */
    private void releaseCamera() {
        // release camera
        if (this.cameraPreview.camera != null) {
            this.cameraPreview.camera.release();
            this.cameraPreview.camera = null;
        }
    }

    /**
     * After a pause this reopens the camera that was selected and rebuilds the skin overlay for
     * currentIdSkin; without a prior pause it does nothing.
     */
    private void cameraResume() {

        if (skinSelectedFromGallery) {

            if (this.cameraPreview.camera != null) {
                this.cameraPreview.camera.stopPreview();
                this.cameraPreview.camera.release();
            }

            // id 0 reopens the back camera with back parameters; any other value is looked up
            // again as the front camera.
            if (currentCameraId == 0) {
                currentCameraId = 0;
                this.cameraPreview.camera = Camera.open(currentCameraId);
                this.cameraPreview.camera.stopPreview();
                this.cameraPreview.setBackCameraParams();
                this.cameraPreview.camera.startPreview();


            } else {
                // Camera.open is called directly here rather than through safeCameraOpen, so a
                // failure to open throws instead of returning false.
                currentCameraId = findFrontFacingCamera();
                this.cameraPreview.camera = Camera.open(currentCameraId);
                this.cameraPreview.camera.stopPreview();
                this.cameraPreview.setFrontCameraParams();
                this.cameraPreview.camera.startPreview();
            }


            // The overlay is rebuilt from currentIdSkin, so the skin shown before the pause comes
            // back.
            cameraPreviewLayout.removeView(skinDrawOnTopView);

            int res = getResources().getIdentifier("skin" + String.valueOf(currentIdSkin), "drawable", getPackageName());

            if (res == 0)
                res = getResources().getIdentifier("skin" + String.valueOf(currentIdSkin) + "_locked", "drawable", getPackageName());

            bitmap = BitmapFactory.decodeResource(getResources(), res);

            skinDrawOnTopView = new DrawOnTopView(this, bitmap);

            RelativeLayout.LayoutParams skinLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            skinDrawOnTopView.setLayoutParams(skinLayoutParams);

            cameraPreviewLayout.addView(skinDrawOnTopView);

        }

    }

    /**
     * Called when PhotoHandler reports that the photo is saved, which moves the user on to the
     * preview screen.
     */
    @Override
    public void onPhotoSaved() {
        openPicturePreview();
    }


    @Override
    public void bannerAvaiableForActionID(String actionID) {
        // Gets the banner view for the cms_banner action id; when none is returned, adView stays
        // as it is.
        ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
        if (banner != null) {
            adView.removeAllViews();
            adView.addView(banner);
            adView.setVisibility(View.VISIBLE);
            adView.requestFocus();

            // getHeight gives the size from the last layout pass, taken before the newly added
            // banner has been laid out.
            bannerHeight = adView.getHeight();


            RelativeLayout.LayoutParams swapLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // The swap button is moved below the banner area at the right edge so the ad does not
            // cover it.
            swapLayoutParams.addRule(RelativeLayout.BELOW, adView.getId());
            swapLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            swapCameraImageView.setLayoutParams(swapLayoutParams);
            swapCameraImageView.requestFocus();

        }

        super.bannerAvaiableForActionID(actionID);
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        // GONE rather than INVISIBLE, so the hidden ad area takes no space.
        if (adView != null) {
            adView.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The bitmap is freed only when the activity is finishing; a plain stop keeps it for when
        // the screen returns.
        if (isFinishing()) {
            // needs to be removed otherwise bitmap will not be garbage collected
            // because activity holds reference to DrawOnTopView
            cameraPreviewLayout.removeView(skinDrawOnTopView);

            // After recycle the bitmap can no longer be drawn, which is why the overlay using it
            // is removed first.
            bitmap.recycle();
            bitmap = null;

        }

    }

    /**
     * Both interstitial callbacks are passed straight on to the shared LoadingManager instance.
     */
    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
    }

}
