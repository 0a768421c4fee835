package com.cyririx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyririx.helpers.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the camera's JPEG bytes and writes them to the app-named folder under the public
 * Pictures directory. It then reworks the file on a background task and opens PhotoShowActivity on
 * it.
 */
public class PhotoHandler implements Camera.PictureCallback {
	private final Context context;
	Bitmap bottomImage;
    private static ExifInterface exif;
	private static int orientation;
	
	public interface PhotoSavedListener{
		void onPhotoSaved();
	}
	public PhotoSavedListener photoSavedListener;

	
	public PhotoHandler(Context context, Activity activity) {
		this.context = context;
		// The activity passed in must implement PhotoSavedListener, or this cast throws
		// ClassCastException while the handler is being built.
		photoSavedListener = (PhotoSavedListener) activity; 
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		onPictureTakenMerge(data, camera);
	}
	
	/**
	 * Saves the picture received from the device and rearranges the original photo.
	 */	
	public void onPictureTakenMerge(byte[] data, Camera camera) {

		File sdDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
		// If the folder cannot be created, nothing is written and this path never calls
		// camera.startPreview.
		if (!sdDir.exists()) {
			if (!sdDir.mkdirs()) {
				Log.d("PhotoHandler", "Can't create directory to save image.");
				Toast.makeText(context, "Can't create directory to save image.",
						Toast.LENGTH_LONG).show();
			}
			else {
				saveFile(sdDir,data, camera);
			}
		}
		else
			saveFile(sdDir,data, camera);
				
	}
	
	private void saveFile(File sdDir, byte[] data, Camera camera){
		String photoFile;
		// Names have one-second resolution, so two captures within the same second share a name
		// and the second overwrites the first.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = dateFormat.format(new Date());
		photoFile = "Picture_" + date + ".jpg";

		String filename = sdDir.getPath() + File.separator + photoFile;

		File pictureFile = new File(filename);

		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			fos.write(data);
			fos.close();
            // Before Honeycomb, execute is used because executeOnExecutor is not available there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new PhotoProccess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename);
            else
                new PhotoProccess().execute(filename);
		} catch (Exception error) {
			Log.e("merge photo", error.toString());
		}
		// Runs whether or not the write succeeded, so the preview resumes even after a failed
		// save.
		camera.startPreview();
	}
	
	public void mergePhoto(String filename){
		File pictureFile = new File(filename);

		// Rotate, mirror and scale the captured photo to the preview size.
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			// Frees the previous capture's pixels before decoding the next one, since this handler
			// keeps one bitmap between captures.
			if(bottomImage != null) bottomImage.recycle();
			
			bottomImage = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);

			if(!bottomImage.isMutable()) bottomImage = convertToMutable(bottomImage);

			Matrix m = new Matrix();

			// A landscape decode is turned to portrait, 270 degrees for camera id 1 and 90 for the
			// others. Portrait decodes are not rotated.
			if(bottomImage.getWidth() > bottomImage.getHeight()){
				if(CameraActivity.currentCameraId == 1){
					m.setRotate(270f);
				}else{
					m.setRotate(90f);
				}
			}

			// For camera id 1, postConcat applies the x-negating mirror after the rotation set
			// above.
			if(CameraActivity.currentCameraId == 1){
				Matrix matrixMirrorY = new Matrix();
				
				float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
				matrixMirrorY.setValues(mirrorY);
			    
				m.postConcat(matrixMirrorY);
			}

			int width = CameraActivity.cameraPreview.getWidth();
			int height = CameraActivity.cameraPreview.getHeight();
			
			// The target is always portrait, so the smaller preview side becomes the width. A
			// 1920x1080 preview gives 1080 wide and 1920 high.
			if(width > height){
				int tmp = width;
				width = height;
				height = tmp;
			}
			
			bottomImage = Bitmap.createBitmap(bottomImage, 0, 0, 
					bottomImage.getWidth(), bottomImage.getHeight(), m, true);

			// The size is forced to the preview's, so the aspect ratio is not kept.
			bottomImage = Bitmap.createScaledBitmap(bottomImage, width, height, true);
			
		} catch (Exception | OutOfMemoryError error) {
			Log.e("merge photo",error.toString());
			// Releases the capture lock so another shot can be taken. No preview opens after a
			// failure.
			CameraActivity.lockedClick = false;
			return;
		}

		// Write the photo to a file &
		// send a new Intent to view the saved photo
		OutputStream os;
		try {
			Log.d("PhotoHandler", "spremam se da sacuvam fotku");
			os = new FileOutputStream(filename);
			// PNG data replaces the JPEG at the same .jpg path. The quality argument has no effect
			// for PNG.
			bottomImage.compress(Bitmap.CompressFormat.PNG, 100, os);
			
			if(filename != null){
				CameraActivity.photoPath = filename;
			}
			
			openPicturePreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	protected void openPicturePreview() {
		Intent i = new Intent(context,PhotoShowActivity.class);
		// NEW_TASK lets startActivity work when context is not an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("activity", "camera");
		i.putExtra("photoPath", CameraActivity.photoPath);
		// Hands the current skin id to the preview screen through the shared Constants instance.
		Constants.getInstance().currSkin = CameraActivity.currentIdSkin;
		context.startActivity(i);
	}

	/**
	 * method used to save the modified Image to new png file
	 * @param path - path to your image location
	 * @param view - your image View object
	 * @param actvity - context used for the media scan
	 */
	public static String SavePic(String path, RelativeLayout view, Context actvity)
	{
		view.setDrawingCacheEnabled(true);
		Bitmap bitmap = view.getDrawingCache();
		String imgName=createFileName();

		File f = new File(path);

		//if there is no directory
		f.mkdir(); // making a directory

		File imageFile = new File(f,imgName);
		String selectedImagePath = "";
		try {
			FileOutputStream out = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			// Store the orientation in the saved picture's Exif data.

			try {
				exif = new ExifInterface(imageFile.toString());
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""
						+ orientation);
				exif.saveAttributes();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
			// Registers the new file with the media store so gallery apps list it.
			MediaScannerConnection.scanFile(actvity,
					new String[] { imageFile.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});
			selectedImagePath = imageFile.getAbsolutePath();
			bitmap = null;
			view.setDrawingCacheEnabled(false);
			bitmap.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns an empty string if writing fails before the path is recorded.
		return selectedImagePath;
	}

	/**
	 * method to create unique image name based on the current time
	 * @return the image file name
	 */
	public static String createFileName() {
		// Produces IMG_yyyyMMdd_HHmmss.jpg, so calls within the same second return the same name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "IMG_" + timeStamp + ".jpg";

		return imageFileName;
	}
	
	public void onPhotoSaved(){
		photoSavedListener.onPhotoSaved();
	}

	/**
	 * Moves pixels through a memory-mapped file so the immutable source can be recycled before the
	 * mutable copy is allocated. This keeps two full bitmaps from sitting in memory at once.
	 */
	private Bitmap convertToMutable(Bitmap imgIn) {
		Bitmap bitmap = imgIn;
		
	    try {
	        //this is the file going to use temporally to save the bytes. 
	        //This file will not be a image, it will store the raw image data.
	        File file = new File("/mnt/sdcard/sample/temp.txt");

	        file.getParentFile().mkdirs();

	        //Open an RandomAccessFile
	        //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
	        //into AndroidManifest.xml file
	        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

	        // get the width and height of the source bitmap.
	        int width = bitmap.getWidth();
	        int height = bitmap.getHeight();

	        //Copy the byte to the file
	        //Assume source bitmap loaded using options.inPreferredConfig = Config.ARGB_8888;
	        FileChannel channel = randomAccessFile.getChannel();
	        // Assumes four bytes per pixel, as with ARGB_8888. A 3264x2448 image maps 31,961,088
	        // bytes. The int product must stay below 2^31.
	        MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, width * height * 4);
	        bitmap.copyPixelsToBuffer(map);

	        //Recycle the source bitmap before creating the mutable copy
	        bitmap.recycle();

	        //Create a new bitmap to load the bitmap again.
	        //Probably the memory will be available. 
	        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        // copyPixelsToBuffer moved the position to the end, so it has to be rewound before
	        // reading back.
	        map.position(0);
	        bitmap.copyPixelsFromBuffer(map);

	        //close the file
	        channel.close();
	        randomAccessFile.close();

	    } catch (Exception e) {
	        Log.i("convertToMutable", "::onActivityResult:" + Log.getStackTraceString(e));
	    }
	    
	    // On any exception, whatever bitmap the variable holds at that moment is returned.
	    return bitmap;
	}
	
	/**
	 * mergePhoto runs off the UI thread. The progress dialog is shown before it and dismissed
	 * after it, both on the UI thread.
	 */
	class PhotoProccess extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			mergePhoto(params[0]);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
		@Override
		protected void onPostExecute(Void params) {
			if(CameraActivity.pDialog != null){
				if(CameraActivity.pDialog.isShowing()){
					CameraActivity.pDialog.dismiss();
				}
				CameraActivity.pDialog = null;
			}
		}
		
		@Override
		protected void onPreExecute() {
			// CameraActivity.pDialog must be non-null here. onPostExecute sets it to null, so it
			// has to be recreated before the next capture.
			CameraActivity.pDialog.setMessage(context.getString(R.string.processingDialogMessage));
			CameraActivity.pDialog.setCancelable(false);
			CameraActivity.pDialog.setIndeterminate(true);
			CameraActivity.pDialog.show();
		}
		
	}
	
}
