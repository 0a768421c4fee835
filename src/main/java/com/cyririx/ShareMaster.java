/*
 * Shows share and save buttons for one image: the icon handlers are wired once on first window
 * focus. Each share tap records which target was chosen in CURRENT_SHARE, loads the image, store
 * link, message and title into the ShareManager singleton, then starts the share;
 * onShareTaskFinished later reads CURRENT_SHARE to pick a failure toast. The save button runs a
 * storage-permission flow (request, rationale dialog or app settings) that ends in InitTask, which
 * writes a PNG off the UI thread. Share completion and save completion or cancellation each show
 * the same CMS interstitial, and banner callbacks fill or hide the adView container.
 */
package com.cyririx;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.cyririx.helpers.AndroidFileIO;
import com.cyririx.helpers.FileIO;
import com.cyririx.helpers.LoadingManager;
import com.cyririx.helpers.SingleMediaScanner;
import com.cyririx.helpers.share.ShareManager;

import java.io.IOException;
import java.io.OutputStream;

public class ShareMaster extends CMSActivity implements ShareManager.IShareTaskStatus {
	
	public static final int FACE = 0;
	public static final int TWITTER = 1;
	public static final int CUSTOM = 3;
	public static final int INSTAGRAM = 4;

	/**
	 * Static, so it is shared by every instance; it holds the last tapped target until the next
	 * tap overwrites it, and stays -1 before any share.
	 */
	public static int CURRENT_SHARE = -1;

	private ImageView facebookImageView;
	private ImageView twitterImageView;
	private ImageView instagramImageView;
	private ImageView shareImageView;
	private ImageView saveGalleryImageView;

	ProgressBar progressBar;
	/**
	 * Used both for the runtime permission request and for the settings screen launched for
	 * result, so both callbacks route back to a save.
	 */
	static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	boolean firstInit = true;
	/**
	 * Set true from onPreExecute until onPostExecute or onCancelled finishes.
	 */
	boolean taskExecute = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Views are looked up and listeners attached only on the first focus change, whether focus
		// is gained or lost; firstInit keeps later focus changes from re-registering.
		if (firstInit) {
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			firstInit = false;

			facebookImageView = (ImageView) findViewById(R.id.facebookImageView);
			facebookImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CURRENT_SHARE = FACE;
					ShareManager.getInstance().initShareManager(ShareMaster.this, getShareBitmap(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
					// Passing one package name limits the share to that app; the custom button
					// below passes none.
					ShareManager.getInstance().shareViaSocialNetworks(new String[]{"com.facebook.katana"});
				}
			});

			twitterImageView = (ImageView) findViewById(R.id.twitterImageView);
			twitterImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CURRENT_SHARE = TWITTER;
					ShareManager.getInstance().initShareManager(ShareMaster.this, getShareBitmap(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
					ShareManager.getInstance().shareViaSocialNetworks(new String[]{"com.twitter.android"});
				}
			});

			instagramImageView = (ImageView) findViewById(R.id.instagramImageView);
			instagramImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CURRENT_SHARE = INSTAGRAM;
					ShareManager.getInstance().initShareManager(ShareMaster.this, getShareBitmap(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
					ShareManager.getInstance().shareViaSocialNetworks(new String[]{"com.instagram.android"});
				}
			});

			saveGalleryImageView = (ImageView) findViewById(R.id.saveGalleryImageView);
			saveGalleryImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkPermissionAndRun();
				}
			});

			shareImageView = (ImageView) findViewById(R.id.shareImageView);
			shareImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CURRENT_SHARE = CUSTOM;
					ShareManager.getInstance().initShareManager(ShareMaster.this, getShareBitmap(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
					// With no package filter, CURRENT_SHARE is CUSTOM (3), which falls to the
					// default case in onShareTaskFinished, so a failed custom share shows no
					// toast.
					ShareManager.getInstance().shareViaSocialNetworks();
				}
			});
		}
	}

	/**
	 * Called by every share click and again inside the save task, so whatever it returns is read
	 * more than once per action.
	 */
	protected Bitmap getShareBitmap() {
		return null;
	}

	public void saveImageAs() {
		getShareBitmap();
		saveImage();
	}

	public void saveImage() {
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor; the
		// thread pool lets this save run without waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		else
			new InitTask().execute((Void) null);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void checkPermissionAndRun(){

		// When already granted the save starts at once; otherwise the answer arrives
		// asynchronously in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_EXTERNAL_STORAGE_CODE);
		}else {
			saveImageAs();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result array, as when the request is interrupted, leaves the method with
		// nothing done.
		if (grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveImageAs();
			} else if(grantResults[0]==PackageManager.PERMISSION_DENIED){

				// This is true after a plain denial, so the dialog offers to ask again; it is
				// false once the user has chosen not to be asked again, which leads to the
				// settings branch.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.permission_denied));
					builder.setMessage(getString(R.string.permission_storage_save));
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ActivityCompat.requestPermissions(ShareMaster.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_EXTERNAL_STORAGE_CODE);
						}
					});
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				}else {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.permission_denied));
					builder.setMessage(getString(R.string.permission_storage_save_settings));
					builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							// Returning from the settings screen triggers onActivityResult with
							// the same request code, where the permission is checked again.
							startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), null);
					builder.show();
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is ignored because the settings screen does not report one; the
		// permission itself is re-read instead.
		if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				saveImageAs();
		}
	}

	/**
	 * Writes the share bitmap to a new file in the background and reports whether the write
	 * succeeded.
	 */
	public class InitTask extends AsyncTask<Void, Void, Boolean> {
		public InitTask() {
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			FileIO files = new AndroidFileIO(ShareMaster.this);
			try {
				// The current time in milliseconds names the file, e.g. a clock value of 1234
				// gives 1234.png, so repeated saves do not overwrite each other.
				String filename = String.valueOf(System.currentTimeMillis()) + ".png";
				OutputStream stream = files.writeFile(filename);
				// PNG is lossless, so the quality value 100 has no effect on the output.
				getShareBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.flush();
				stream.close();
				// The written file is handed to SingleMediaScanner together with this activity
				// once the stream is closed.
				new SingleMediaScanner(ShareMaster.this, files.returnFile(filename));
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException yields false, so onPostExecute skips the success toast but still
				// hides the progress bar.
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress bar is visible for the
			// whole write.
			taskExecute = true;
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				Toast.makeText(ShareMaster.this, getString(R.string.ImageSavedToGalleryMessage), Toast.LENGTH_SHORT).show();
			}

			progressBar.setVisibility(View.GONE);
			progressBar.clearAnimation();
			taskExecute = false;

			// The interstitial is requested whether or not the save succeeded.
			CMSMain.showInterstitialForActionID(ShareMaster.this, getString(R.string.cms_save_or_share));
		}

		@Override
		protected void onCancelled() {
			// Repeats the cleanup from onPostExecute so a cancelled save still hides the progress
			// bar and clears taskExecute.
			progressBar.setVisibility(View.GONE);
			progressBar.clearAnimation();
			taskExecute = false;

			CMSMain.showInterstitialForActionID(ShareMaster.this, getString(R.string.cms_save_or_share));
		}
	}

	@Override
	public void onShareTaskFinished(boolean operationResult, String msg) {
		if (!operationResult) {
			// Maps the stored target to its "not installed" toast: e.g. a failed tap on the
			// Twitter icon leaves CURRENT_SHARE at 1 and shows twitter_not_installed.
			switch (CURRENT_SHARE) {
			case FACE:
				Toast.makeText(ShareMaster.this, getString(R.string.fb_not_installed), Toast.LENGTH_SHORT).show();
				break;
			case TWITTER:
				Toast.makeText(ShareMaster.this, getString(R.string.twitter_not_installed), Toast.LENGTH_SHORT).show();
				break;
			case INSTAGRAM:
				Toast.makeText(ShareMaster.this, getString(R.string.instagram_not_installed), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		// Runs after success and failure alike.
		CMSMain.showInterstitialForActionID(ShareMaster.this, getString(R.string.cms_save_or_share));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forwards the lifecycle event to the ShareManager singleton.
		ShareManager.getInstance().onResume();
	}

		@Override
		public void bannerAvaiableForActionID(String actionID) {
			// The banner is looked up by the cms_banner action id, not by the actionID argument.
			ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));

			if (banner != null) {
				RelativeLayout adView = (RelativeLayout) findViewById(R.id.adView);

				if (adView != null) {
					// Clearing first keeps repeated availability callbacks from stacking several
					// banners in the container.
					adView.removeAllViews();
					adView.addView(banner);
					adView.setVisibility(View.VISIBLE);
					adView.requestFocus();
				}
			}
			super.bannerAvaiableForActionID(actionID);
		}
		
		
		@Override
		public void bannerUnavaibleForActionID(String actionID) {
			// A layout without adView is tolerated: both banner callbacks check for null.
			RelativeLayout adView = (RelativeLayout) findViewById(R.id.adView);
			if (adView != null) 
				adView.setVisibility(View.GONE);
		}
		
		
		@Override
		public void startInterstitialAvaiableForActionID(String actionId) {
			// Forwards to the LoadingManager singleton without the action id.
			LoadingManager.getInstance().startInterstitialAvaiableForActionID();
		}
		
		@Override
		public void startInterstitialUnavaiableForActionID(String actionId) {
			LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
		}
}
