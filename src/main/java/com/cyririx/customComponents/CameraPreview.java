/*
 * SurfaceView that owns an android.hardware.Camera and shows its preview. Surface callbacks drive
 * the camera's life: surfaceChanged opens the camera chosen by CameraActivity.currentCameraId if
 * none is open and applies the back-camera setup, and surfaceDestroyed stops and releases it. The
 * setup methods pick a preview size that matches the screen, or else the largest supported one,
 * then a picture size with the same aspect ratio. They set portrait rotation and resize the view
 * to the preview, centred in a RelativeLayout. The chosen preview size is kept in the static
 * prevSize, which calculateBestPhotoSize reads.
 */
package com.cyririx.customComponents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.cyririx.CameraActivity;
import com.cyririx.PhotoHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    Context context;
    SurfaceHolder surfHolder;
    /**
     * The open camera. It is null until surfaceChanged opens it and null again after
     * surfaceDestroyed releases it.
     */
    public Camera camera;
    /**
     * Only setBackCameraParams sets this; startPreview does nothing until it is true.
     */
    private boolean cameraConfigured = false;
    Activity activity;
    List<Camera.Size> sizesPic;

    public CameraPreview(Context context, Activity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
        surfHolder = getHolder();
        surfHolder.addCallback(this);
        // Push buffers are required for a camera preview surface on old API levels; newer levels
        // ignore this setting.
        surfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Any failure here, including a camera that is not open yet, is only logged;
        // surfaceChanged opens the camera and restarts the preview.
        Log.d("Preview class","Surface created starting preview ");
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("Preview class","Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Releasing hands the camera back to the system, and setting the field to null lets a
            // later surfaceChanged open it again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void takePicture() {
        // Capture is asynchronous and the JPEG bytes arrive in the PhotoHandler callback. The
        // camera stops its preview after a capture, so startPreview must run again before the next
        // shot.
        camera.takePicture(null, null, new PhotoHandler(context.getApplicationContext(), activity));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w,
                               int h) {
        Log.d("Preview class", "Surface changed setting parameters ");
        Log.d("Preview class","width surface je " + String.valueOf(w) + "height surface je " + String.valueOf(h));
        if (surfHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        if (camera == null) {
            // Opens the camera whose id CameraActivity.currentCameraId holds; the flash setting
            // below treats id 0 specially.
            camera = Camera.open(CameraActivity.currentCameraId);
            Log.d("Preview class","Camera open ");
        }
        try {
            // The preview is stopped while the new sizes and rotation are applied, then started
            // again.
            camera.stopPreview();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = getBestPreviewSize(w,h,parameters);
            Log.d("prew size ", size.width + " " + size.height);

            setBackCameraParams();

            camera.startPreview();
        }
        catch (Exception e) {
            // Errors are only printed, so the preview can stay stopped.
            e.printStackTrace();
        }
    }


    /**
     * Sets up the preview like setBackCameraParams but leaves the picture format, flash,
     * cameraConfigured and CameraActivity.inPreview unchanged. If only this method has run,
     * startPreview therefore stays a no-op.
     */
    public void setFrontCameraParams(){
        try {
            camera.setPreviewDisplay(surfHolder);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size sizePrew = calculateBestPrevSize(parameters);

        List<Camera.Size> sizePicList = parameters.getSupportedPictureSizes();

        Collections.sort(sizePicList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size x, Camera.Size y) {
                return y.width - x.width;
            }
        });
        parameters.setPreviewSize(sizePrew.width, sizePrew.height);
        Camera.Size photoSize = calculateBestPhotoSize(parameters, sizePrew);
        parameters.setPictureSize(photoSize.width, photoSize.height);
        parameters.set("orientation", "portrait");
        // setDisplayOrientation turns only the on-screen preview to portrait. setRotation sets the
        // rotation recorded for the captured JPEG.
        camera.setDisplayOrientation(90);
        parameters.setRotation(getRotationAngle(CameraActivity.currentCameraId));

        camera.setParameters(parameters);
        // Width is the shorter side and height the longer side of the preview, which matches a
        // preview turned 90 degrees. For example, a 1920x1080 preview gives a view 1080 wide and
        // 1920 tall.
        android.widget.RelativeLayout.LayoutParams params = new
                RelativeLayout.LayoutParams(Math.min(parameters.getPreviewSize().height, parameters.getPreviewSize().width), Math.max(parameters.getPreviewSize().height, parameters.getPreviewSize().width));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        setLayoutParams(params);
        requestFocus();
    }


    public void setBackCameraParams(){
        try {
            camera.setPreviewDisplay(surfHolder);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Camera.Parameters parameters = camera.getParameters();
        int rotate = getRotationAngle(CameraActivity.currentCameraId);
        List<Camera.Size> sizePicList = parameters.getSupportedPictureSizes();

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        // java-ina funkcija koja sortira listu od najvece do najmanje
        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size x, Camera.Size y) {
                return y.width - x.width;
            }
        });

        // Both lists are sorted in place, widest first, and Collections.sort is stable, so sizes
        // of equal width keep their relative order.
        Collections.sort(sizePicList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size x, Camera.Size y) {
                return y.width - x.width;
            }
        });

        // This is stored in the static prevSize before calculateBestPhotoSize runs, because that
        // method reads prevSize for the aspect ratio.
        prevSize = calculateBestPrevSize(parameters);
        Camera.Size photoSize = calculateBestPhotoSize(parameters, prevSize);

        parameters.setPreviewSize(prevSize.width, prevSize.height);
        parameters.setPictureSize(photoSize.width, photoSize.height);
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.set("orientation", "portrait");
        // Auto flash is set only for camera id 0.
        if(CameraActivity.currentCameraId == 0){
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        camera.setDisplayOrientation(90);
        parameters.setRotation(rotate);


        // promjena bool values za configuraciju kamere preko varijable kameraConfigured
        cameraConfigured = true;
        camera.setParameters(parameters);
        // Marks the preview as running in CameraActivity, the same flag that startPreview sets.
        CameraActivity.inPreview = true;
        android.widget.RelativeLayout.LayoutParams params = new
                RelativeLayout.LayoutParams(Math.min(parameters.getPreviewSize().height, parameters.getPreviewSize().width), Math.max(parameters.getPreviewSize().height, parameters.getPreviewSize().width));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        setLayoutParams(params);

        requestFocus();
    }


    /**
     * Restarts the preview, e.g. after takePicture, but only once setBackCameraParams has
     * configured the camera and while the camera is still open.
     */
    public void startPreview() {
        if (cameraConfigured && camera != null) {
            camera.startPreview();
            CameraActivity.inPreview = true;
        }
    }

    /**
     * Reads the sensor's mounting angle for id 0 or 1 and subtracts the display rotation, wrapping
     * the result into 0 to 359. For example, a sensor at 90 with ROTATION_90 gives (90 - 90 + 360)
     * % 360 = 0, and a sensor at 270 with ROTATION_0 gives 270. For any other id, info.orientation
     * keeps its default of 0.
     */
    int getRotationAngle(int currentCameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (currentCameraId == 0) {
            Camera.getCameraInfo(0, info);
        } else if (currentCameraId == 1) {
            Camera.getCameraInfo(1, info);
        }
        // CameraActivity.display must be set before this is called.
        int rotation = CameraActivity.display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break; // Natural orientation
            case Surface.ROTATION_90:
                degrees = 90;
                break; // Landscape left
            case Surface.ROTATION_180:
                degrees = 180;
                break;// Upside down
            case Surface.ROTATION_270:
                degrees = 270;
                break;// Landscape right
        }
        int result;
        if (currentCameraId == 0) {
            result = (info.orientation - degrees + 360) % 360;
        } else {
            result = (info.orientation - degrees +360) % 360;
        }
        return result;
    }

    /**
     * Returns the navigation bar height as the real display height minus the usable height, e.g.
     * 1920 - 1794 = 126 pixels. It returns 0 below API 17 or when the bar takes no space, and
     * getContext() must be an Activity.
     */
    @SuppressLint("NewApi")
    private int getSoftbuttonsbarHeight() {
        // getRealMetrics is only available with API 17 and +
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    /**
     * The preview size last chosen by setBackCameraParams. It is static, so every instance shares
     * it.
     */
    public static Camera.Size prevSize;

    /**
     * Prefers a supported preview size whose long and short sides equal the screen's, so 1920x1080
     * matches a 1080x1920 portrait screen. If no size matches, it falls back to
     * getBestPreviewSize.
     */
    private Camera.Size calculateBestPrevSize(Camera.Parameters parameters){
        Camera.Size prewSize = null;
        Resources res = Resources.getSystem();

        int scrWidth = res.getDisplayMetrics().widthPixels;
        int scrHeight = res.getDisplayMetrics().heightPixels;
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // prefer a preview size that exactly matches the screen, in either orientation
        for(Camera.Size size : previewSizes){
            if(Math.max(size.height,size.width)==Math.max(scrHeight, scrWidth) && Math.min(size.height, size.width)==Math.min(scrHeight, scrWidth)){
                prewSize = size;
                break;
            }
        }
        if(prewSize == null){
            prewSize = getBestPreviewSize(getWidth(), getHeight(), parameters);
        }
        return prewSize;
    }

    /**
     * The choice depends only on pixel area. For 640x480, 1280x720 and 1920x1080 it returns
     * 1920x1080, and when two areas are equal the earlier size is kept.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();

        Camera.Size bestSize = sizeList.get(0);
        for(int i = 1; i < sizeList.size(); i++){
            if((sizeList.get(i).width * sizeList.get(i).height) >
                    (bestSize.width * bestSize.height)){
                bestSize = sizeList.get(i);
            }
        }
        return bestSize;
    }


    /**
     * Walks the picture sizes widest first and considers only those whose aspect ratio equals the
     * static prevSize's. The first match is kept, and a later, smaller match replaces it only if
     * that match is not smaller than prewSize on both sides. With prevSize 1920x1080 and sizes
     * 4000x2250, 3264x1836 and 1280x720, the result is 3264x1836, because 1280x720 is smaller on
     * both sides. If nothing matches, getBestPictureSize is used instead.
     */
    Camera.Size calculateBestPhotoSize(Camera.Parameters parameters, Camera.Size prewSize) {
        List<Camera.Size> photoSizes = parameters.getSupportedPictureSizes();

        Collections.sort(photoSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size x, Camera.Size y) {
                return y.width - x.width;
            }
        });

        Camera.Size currentSize = null;
        Resources.getSystem().getDisplayMetrics();

        for (Camera.Size size : photoSizes){
            // For a portrait preview (width < height) the picture's height/width is compared with
            // the preview's width/height, so both ratios are short side over long side.
            if (prevSize.width < prevSize.height) {
                if ((float) size.height / size.width == (float)prevSize.width/prevSize.height) {
                    if (currentSize == null) {
                        currentSize = size;
                        continue;
                    } else if (currentSize.height * currentSize.width > size.height * size.width) {
                        if (!isLessThanDisplaySize(size, prewSize)) {
                            currentSize = size;
                        }
                    }
                }
            }
            else if ((float) size.width / size.height == (float)prevSize.width/prevSize.height) {
                if (currentSize == null) {
                    currentSize = size;
                    continue;
                }
                else if (currentSize.height*currentSize.width > size.height*size.width) {
                    if(!isLessThanDisplaySize(size, prewSize)){
                        currentSize = size;
                    }
                }
            }
        }
        if(currentSize == null){
            currentSize = getBestPictureSize(prevSize.width, prevSize.height, parameters);
        }
        return currentSize;
    }


    /**
     * True only when the candidate is strictly smaller than the preview on both its long and short
     * side. 1280x720 against 1920x1080 is true; 1920x720 is false.
     */
    private boolean isLessThanDisplaySize(Camera.Size currentSize, Camera.Size prewSize){
        return Math.max(currentSize.width, currentSize.height) < Math.max(prewSize.width, prewSize.height)
                &&
                Math.min(currentSize.width, currentSize.height) < Math.min(prewSize.width, prewSize.height);

    }


    /**
     * Keeps the size with the largest width and height that fit within the limits; a size is
     * accepted only if both its width and height beat the best so far. Returns null when at most
     * one size is supported or when no size fits.
     */
    Camera.Size optimalPreviewSize(int LARGEST_WIDTH, int LARGEST_HEIGHT, Camera.Parameters parameters)
    {
        int bestWidth = 0, bestHeight = 0;
        Camera.Size resultSize = null;
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        if (previewSizes.size() > 1)
        {
            Iterator<Camera.Size> cei = previewSizes.iterator();
            while (cei.hasNext())
            {
                Camera.Size aSize = cei.next();
                Log.v("SNAPSHOT", "Checking "+aSize.width+" x "+aSize.height);
                if (aSize.width > bestWidth && aSize.width <= LARGEST_WIDTH &&
                        aSize.height > bestHeight && aSize.height <= LARGEST_HEIGHT)
                {
                    bestWidth = aSize.width;
                    bestHeight = aSize.height;
                    resultSize = aSize;
                }
            }
            if (0 != bestHeight && 0 != bestWidth)
            {
                Log.v("SNAPSHOT", "Using "+bestWidth+" x "+bestHeight);
                resultSize.height = bestHeight;
                resultSize.width = bestWidth;
            }
        }
        return resultSize;
    }


    /**
     * Steps down the widest-first list while the current result's area is larger than
     * width*height, and stops at the first result that does not exceed it. For a 1920x1080 target
     * (2,073,600) and sizes 4000x3000, 2560x1440, 1920x1080 and 1280x720, the result is 1920x1080.
     * If every size is larger, the narrowest is returned; an empty list gives null.
     */
    Camera.Size getBestPictureSize(int width,int height, Camera.Parameters parameters) {
        Camera.Size result = null;
        sizesPic = parameters.getSupportedPictureSizes();

        Collections.sort(sizesPic, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size x, Camera.Size y) {
                return y.width - x.width;
            }
        });

        int resultArea = 0, newArea = 0;
        // walk down from the widest size until the area no longer exceeds the requested one
        for (Camera.Size size : sizesPic) {
            if (result == null ){
                result = size;
                continue;
            }
            resultArea = result.width * result.height;
            newArea = size.width * size.height;

            if(resultArea <= width * height){
                break;
            } else {
                result =  size;
            }
        }
        return result;
    }

    /**
     * Returns size when the list holds an entry with the same width and height, and null
     * otherwise. The loop stops one index early and the check after it covers the last entry, so
     * the list must not be empty.
     */
    private Camera.Size checkMachInArray(Camera.Size size, List<Camera.Size> arraySizes ){
        int i = 0;
        Camera.Size sizeResult = null;
        for( i = 0; i < arraySizes.size()-1; i ++){
            if(size.width==arraySizes.get(i).width&&size.height==arraySizes.get(i).height){
                break;
            }
        }
        if(size.width==arraySizes.get(i).width&&size.height==arraySizes.get(i).height){
            sizeResult = size;
        }
        return sizeResult;
    }
}
