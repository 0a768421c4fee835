/*
 * Shows a photo with an overlay "skin" drawn on top and lets the user step through the skins with
 * previous and next buttons. The photo comes from a file path (camera mode) or a Uri (gallery
 * mode). onCreate counts the skin drawables, reads the chosen skin from Constants and the source
 * mode from the intent. The first window-focus change loads the photo, and onResume re-adds the
 * overlay. The public static flags photoSaved, discarded and skinSelectedFromGallery can be read
 * and set from other classes. When the screen finishes unsaved, onStop or onBackPressed deletes
 * the camera file.
 */
package com.cyririx;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyririx.adapters.OnImageTouchListener;
import com.cyririx.customComponents.DrawOnTopPhotoView;
import com.cyririx.helpers.Constants;
import com.cyririx.helpers.ExifUtil;
import com.cyririx.helpers.LoadingManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class PhotoShowActivity extends ShareMaster implements View.OnClickListener {

	public Uri photoUri;
	public Bitmap photoSkin = null;

	private ImageView nextImageView;

	private ImageView prevImageView;

	public RelativeLayout skinSelectorRelativeLayout;
	public ImageView photographyImageView;
	DrawOnTopPhotoView skinDrawOnTopView;

	private RelativeLayout BannerLayout;

	public Activity activity;
	/**
	 * Public and static, so other classes can reach it. A new instance replaces it every time a
	 * photo is loaded, so an old reference stops tracking the displayed image.
	 */
	public static Matrix matrix;

	LinearLayout shareLayout;
	ImageView nextBtn;

	/**
	 * 1-based skin number used to build drawable names such as "skin3". The prev and next buttons
	 * keep it between 1 and NumOfSkins.
	 */
	static int currentIdSkin = 1;

	public ArrayList<Integer> resources;
	public ArrayList<String> names;

	public Display display;
	/**
	 * Count of every drawable whose name starts with "skin", as found by listRaw in onCreate.
	 */
	static int NumOfSkins;

	public String activityName;

	/**
	 * Reset to false on every onStop and on every skin change, so only a save made after the last
	 * change keeps onStop from deleting the camera file.
	 */
	public static boolean photoSaved = false;
	public static boolean discarded = false;

	public static boolean skinSelectedFromGallery = false;

	Intent intent;
	String filePath;
	String path;

	File f;
	
	public RelativeLayout imageSkinRelLayout;

	private void findViews() {
		photographyImageView = (ImageView) findViewById(R.id.photographyImageView);
		imageSkinRelLayout = (RelativeLayout) findViewById(R.id.imageContentRelativeLayout);
		nextImageView = (ImageView) findViewById(R.id.NextImageView);
		prevImageView = (ImageView) findViewById(R.id.PrevImageView);
		skinSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.skinSelectorRelativeLayout);
		BannerLayout = (RelativeLayout) findViewById(R.id.adView);
		shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
		nextBtn = (ImageView) findViewById(R.id.nextBtn);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_show_activity);
		activity = this;
		// Clears CameraActivity's shared click lock once this screen is created.
		CameraActivity.lockedClick = false;

		display = getWindowManager().getDefaultDisplay();

		listRaw("skin");
		NumOfSkins = resources.size();
		
		// Carries the skin chosen on the camera screen, which PhotoHandler.openPicturePreview
		// stores in Constants before starting this activity.
		currentIdSkin =  Constants.getInstance().currSkin;

		intent = getIntent();

		activityName = intent.getStringExtra("activity");

		// PhotoHandler's launch sends "camera". Any launch without the extra is treated as gallery
		// mode.
		if (activityName == null)
			activityName = "gallery";

		findViews();

		nextImageView.setOnClickListener(this);
		prevImageView.setOnClickListener(this);

		skinSelectorRelativeLayout.setVisibility(View.GONE);

		photographyImageView.setImageBitmap(null);

		// Checks for null before equals because the config value may be absent. With "YES", the
		// done button stores the composed layout in Constants for ShareActivity.
		if (Constants.getInstance().getValue("hasFinishScreen")!= null &&
				Constants.getInstance().getValue("hasFinishScreen").equals("YES")) {		
			shareLayout.setVisibility(View.GONE);
			nextBtn.setImageResource(getResources().getIdentifier(
					"done_btn", "drawable", getPackageName()));

			nextBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Constants.getInstance().shareBitmap = getShareBitmap();
					Intent i = new Intent(PhotoShowActivity.this,ShareActivity.class);
					startActivity(i);
				}
			});
		}
	}

	
	/**
	 * Makes the photo load on the first focus change only, not again each time focus returns, for
	 * example after coming back from ShareActivity.
	 */
	boolean firstIN = true;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(firstIN){
			if (activityName.equals("camera")) {			
				filePath = intent.getStringExtra("photoPath");
				setActivityForCameraMode();
				skinSelectorRelativeLayout.setVisibility(View.VISIBLE);
			} else {
				// Gallery mode needs a "photoUri" extra, and getExtras() is dereferenced directly.
				photoUri = Uri.parse(intent.getExtras().getString("photoUri"));
				setActivityForGalleryMode();
				skinSelectorRelativeLayout.setVisibility(View.VISIBLE);
			}
			firstIN  = false;
		}
		super.onWindowFocusChanged(hasFocus);
	}
	

	private void setActivityForCameraMode() {
		// Falls back to the last loaded path when the intent carries no "photoPath".
		if (filePath == null) 
			filePath = path;

		Bitmap photo = loadPhotoFromFile(filePath);
		if(photo == null){
			finish();
		}else{
			path = filePath;
	
			photographyImageView.setScaleType(ImageView.ScaleType.MATRIX);
			photographyImageView.setImageBitmap(photo);
	
			matrix = new Matrix();
			// Centers the photo only when it fits in both directions, using integer division. For
			// example, a 720x1280 photo on a 1080x1920 display is shifted by (180, 320). A larger
			// photo stays at the top-left corner.
			if(photo.getWidth() <= display.getWidth() && photo.getHeight() <= display.getHeight()){
				matrix.postTranslate((display.getWidth() - photo.getWidth()) / 2, (display.getHeight() - photo.getHeight()) / 2);
			}
			photographyImageView.setImageMatrix(matrix);
			photographyImageView.setOnTouchListener(new OnImageTouchListener());
			photographyImageView.requestFocus();
	
			addOverlaySkin(currentIdSkin);
		}
	}

	private void setActivityForGalleryMode() {

		// In gallery mode photoSkin first holds the photo itself. addOverlaySkin then points it at
		// the overlay bitmap, while the ImageView keeps the photo.
		photoSkin = loadPhotoFromUri(photoUri);

		photographyImageView.setScaleType(ImageView.ScaleType.MATRIX);
		photographyImageView.setImageBitmap(photoSkin);

		matrix = new Matrix();
		// The photo has already been scaled to fit the display, so this centers the slack axis.
		// For example, 1080x810 on 1080x1920 gives a translation of (0, 555).
		matrix.postTranslate((display.getWidth() - photoSkin.getWidth()) / 2, (display.getHeight() - photoSkin.getHeight()) / 2);
		photographyImageView.setImageMatrix(matrix);
		photographyImageView.setOnTouchListener(new OnImageTouchListener());

		addOverlaySkin(currentIdSkin);
	}

	private void addOverlaySkin(final int skinId) {
		// Removes the previous overlay so only one is stacked over the photo.
		imageSkinRelLayout.removeView(skinDrawOnTopView);

		if (photoSkin != null)
			if (photoSkin.isRecycled())
				photoSkin = null;

		// Tries "skin<id>" first, then "skin<id>_locked". If neither exists, res stays 0.
		int res = getResources().getIdentifier("skin" + String.valueOf(skinId), "drawable", getPackageName()); 		

		if(res == 0){
			res =  getResources().getIdentifier("skin" + String.valueOf(skinId)+"_locked", "drawable", getPackageName()); 		
		}
		photoSkin = BitmapFactory.decodeResource(getResources(), res);

		skinDrawOnTopView = new DrawOnTopPhotoView(getApplicationContext(), photoSkin);

		RelativeLayout.LayoutParams skinLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		skinDrawOnTopView.setLayoutParams(skinLayoutParams);
		
		imageSkinRelLayout.addView(skinDrawOnTopView);
	}

	@Override
	public void onClick(View v) {
		// Both buttons mark the composition as unsaved and drop f before switching skins.
		switch (v.getId()) {
		case R.id.PrevImageView:
			if (photoSaved) {
				photoSaved = false;
			}
			f = null;
			displayPrevSkin();
			break;
		case R.id.NextImageView:
			if (photoSaved) {
				photoSaved = false;
			}
			f = null;
			displayNextSkin();
			break;
		default:
			break;
		}
	}

	private void displayPrevSkin() {
		// Wraps from the first skin to the last: 1 becomes NumOfSkins, and any other value is
		// decremented.
		if (currentIdSkin >= 1) {
			if (currentIdSkin == 1) {
				currentIdSkin = NumOfSkins;
			} else
				currentIdSkin--;
			addOverlaySkin(currentIdSkin);
		}
	}

	private void displayNextSkin() {
		// Wraps from the last skin to the first: with 5 skins, 5 becomes 1.
		if (currentIdSkin <= NumOfSkins) {
			if (currentIdSkin == NumOfSkins) {
				currentIdSkin = 1;
			} else
				currentIdSkin++;
			addOverlaySkin(currentIdSkin);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	@Override
	protected Bitmap getShareBitmap() {
		// The cache is left enabled here. onResume disables it, which discards the cached image.
		imageSkinRelLayout.setDrawingCacheEnabled(true);

		return imageSkinRelLayout.getDrawingCache();
	}

	/**
	 * Returns null if decoding fails or throws. setActivityForCameraMode then finishes the
	 * activity.
	 */
	public Bitmap loadPhotoFromFile(String path) {
		Bitmap bitmap = null;
		try {
			File pictureFile = new File(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
		} catch (Exception error) {
			Log.e("loadPhotoFromFile", "Error while loading photo..."+ error.toString());
		}
		return bitmap;
	}

	private Bitmap loadPhotoFromUri(Uri uri) {
		Display currentDisplay = getWindowManager().getDefaultDisplay();

		int dw = currentDisplay.getWidth();
		int dh = currentDisplay.getHeight();

		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		// The second assignment leaves inJustDecodeBounds false, so decodeFile returns full pixel
		// data.
		bmpFactoryOptions.inJustDecodeBounds = false;

		Bitmap bmp = BitmapFactory.decodeFile(uri.getPath(), bmpFactoryOptions);

		// Rotates by the EXIF orientation first, so the scale factors below use the rotated width
		// and height.
		bmp = ExifUtil.rotateBitmap(uri.getPath(), bmp);

		float scaleFactW = ((float) dw) / ((float) bmp.getWidth());
		float scaleFactH = ((float) dh) / ((float) bmp.getHeight());

		// The smaller factor makes the whole image fit while keeping its aspect ratio. For
		// example, 4000x3000 on 1080x1920 gives 0.27 and 0.64, so 0.27 is used and the result is
		// 1080x810.
		bmp = scaleImage(bmp, Math.min(scaleFactW, scaleFactH));

		return bmp;
	}

	/**
	 * Utility method that scales the image by a given scale.
	 * 
	 * @param bitmap
	 *            is the bitmap that needs to be scaled.
	 * @param factor
	 *            is the factor we want to scale the bitmap by. Value has to be
	 *            between 0 and 1 to decrease the bitmap size and > 1 to
	 *            increase the bitmap size.
	 * @return the scaled image as a bitmap.
	 */
	private Bitmap scaleImage(Bitmap bitmap, float factor) {
		Matrix matrix = new Matrix();
		matrix.postScale(factor, factor);
		Bitmap workBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		// Both branches yield workBitmap's value, since the source is returned only when it is the
		// same object.
		return (bitmap != workBitmap) ? workBitmap : bitmap;
	}

	public void discardPhoto(){
		// Only camera-mode files are deleted. A gallery source is never touched, and without write
		// permission the file is left in place.
		if (activityName.equals("camera") && filePath != null) {
			File fdelete = new File(filePath);
			if (fdelete.exists()) {
				if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
					deleteFileFromMediaStore(fdelete);
					fdelete.delete();
				}
			}			
		}
	}
	
	/**
	 * Removes the MediaStore row whose DATA column matches the file's path, then the caller
	 * deletes the file itself.
	 */
	public void deleteFileFromMediaStore(File file) {
		String absolutePath;
		try {
			absolutePath = file.getCanonicalPath();
		} catch (IOException e) {
			absolutePath = file.getAbsolutePath();
		}
		final String where = MediaStore.MediaColumns.DATA + "=?";
		final String[] selectionArgs = new String[] { absolutePath };

		Uri uri;

		// Above API level 10 the generic Files table is used. Older levels use the Images table.
		if (Build.VERSION.SDK_INT > 10) {
			uri = MediaStore.Files.getContentUri("external");
		} else {
			uri = MediaStore.Images.Media.getContentUri("external");
		}

		final ContentResolver contentResolver = this.getContentResolver();
		int result = contentResolver.delete(uri, where, selectionArgs);
		// If the canonical path matched no row and differs from the absolute path, the delete is
		// retried with the absolute path.
		if (result == 0) {
			final String absolutePath2 = file.getAbsolutePath();
			if (!absolutePath2.equals(absolutePath)) {
				final String[] selectionArgs2 = { absolutePath2 };
				contentResolver.delete(uri, where, selectionArgs2);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void exitWithoutSaving() {
		discardPhoto();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cleans up only when the activity is really finishing, not when it merely goes to the
		// background.
		if (isFinishing() && !photoSaved) {

			if (!saveFromCamera) {
				discardPhoto();
			}

			if (photoSkin != null) {
				photoSkin.recycle();
				photoSkin = null;
			}

			Log.d("ON STOP", "Cleaning...");
		}

		// Cleared on every stop, so a save counts only until the screen next stops.
		photoSaved = false;
	}

	boolean saveFromCamera = false;

	@Override
	public void onResume() {
		super.onResume();

		intent = getIntent();
		filePath = intent.getStringExtra("photoPath");

		try {
			// A missing extras bundle or "photoUri" extra throws here. The exception is swallowed
			// and photoUri keeps its earlier value.
			photoUri = Uri.parse(intent.getExtras().getString("photoUri"));
		} catch (Exception e) {
		}

		// With neither a path nor a Uri there is nothing to show, so the activity finishes.
		if ((filePath != null) || (photoUri != null)) {
			imageSkinRelLayout.setDrawingCacheEnabled(false);
			
			// Rebuilds the overlay on every resume.
			addOverlaySkin(currentIdSkin);
			skinSelectedFromGallery = false;
		}else{
			finish();
		}
	}


	@Override
	public void onBackPressed() {
		discarded = false;
		photoSaved = false;

		// Pressing back discards the camera file unless saveFromCamera is set, then always
		// finishes.
		if(!saveFromCamera) exitWithoutSaving();

		finish();
	}

	

	@Override
	public void takeoverADhiddenForActionID(String actionId) {		
	}

	@Override
	public void takeoverADdisplayedForActionID(String actionId) {
	}	

	@Override
	public void startInterstitialAvaiableForActionID(String actionId) {
		// Forwards the availability event to the LoadingManager singleton and drops the action id.
		LoadingManager.getInstance().startInterstitialAvaiableForActionID();
	}

	@Override
	public void startInterstitialUnavaiableForActionID(String actionId) {
		LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
	}

	@Override
	public void cmsStarted() {
		super.cmsStarted();

		// Shows the loading state when the "showLoadingAfterCMSRestart" config value equals "YES",
		// ignoring case.
		LoadingManager.getInstance().cmsStarted(this,getString(R.string.cms_app_start), Constants.getInstance().getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
	}

	public void listRaw(String prefix) {
		// Reads drawable names through reflection on R.drawable. Java does not define the order of
		// getFields, so resources and names are filled in matching pairs but in no set order.
		Field[] fields = R.drawable.class.getFields();
		resources = new ArrayList<Integer>();
		names = new ArrayList<String>();
		for (Field field : fields) {
			if (field.getName().startsWith(prefix)) {
				int resImg = getResources().getIdentifier(field.getName(),"drawable", getPackageName());

				names.add(field.getName());
				resources.add(Integer.valueOf(resImg));
			}
		}
	}

}
