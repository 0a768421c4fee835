/*
 * Shows a preview of the bitmap held by the Constants singleton and fills the screen's ad slots as
 * the CMS library reports ads ready. onCreate binds the views and sets up the image loader, then
 * shows a copy of the bitmap, and the first window focus asks for an interstitial. Native ad
 * callbacks go through showNativeAd, which styles the ad from Constants values, loads its image
 * asynchronously and registers its views for clicks. The nativeShowed flag stops a later
 * availability callback from rebuilding an ad already on screen, and removeNativeAd clears it
 * again.
 */
package com.cyririx;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.customComponents.CMSAutoResizeTextView;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cyririx.helpers.Constants;
import com.cyririx.helpers.ImageHelper;
import com.cyririx.helpers.LoadingManager;
import com.cyririx.helpers.NativeAdTitleFormat;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends ShareMaster {
	
	private RelativeLayout root;
	private RelativeLayout adView;
	private RelativeLayout container;
	private ImageView imagePreview;
	private LinearLayout shareLayout;
	private ImageView back;
	
	private View nativeAd;
	private LinearLayout llNativeItemRoot;
	private CMSAutoResizeTextView txtNativeAdTitle;
	private RelativeLayout rlNativeAdImgHolder;
	private ImageView imgNativeAd;
	private RelativeLayout rlMustViewHolder;
	private RelativeLayout rlAdTextHolder;
	private CMSAutoResizeTextView txtNativeAdButtonTitle;
	private ProgressBar pgLoading;
		

	/**
	 * Must run after setContentView, since findViewById only finds views of the inflated layout;
	 * each cast must match the view type in activity_share.
	 */
	@SuppressWarnings("deprecation")
	private void findViews() {
		root = (RelativeLayout) findViewById(R.id.root);
		adView = (RelativeLayout) findViewById(R.id.adView);
		container = (RelativeLayout) findViewById(R.id.container);
		imagePreview = (ImageView) findViewById(R.id.imagePreview);
		shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
		back = (ImageView) findViewById(R.id.back);
		
		nativeAd = findViewById(R.id.nativeAd);
		llNativeItemRoot = (LinearLayout) findViewById(R.id.llNativeItemRoot);
		txtNativeAdTitle = (CMSAutoResizeTextView) findViewById(R.id.txtNativeAdTitle);
		rlNativeAdImgHolder = (RelativeLayout) findViewById(R.id.rlNativeAdImgHolder);
		imgNativeAd = (ImageView) findViewById(R.id.imgNativeAd);
		rlMustViewHolder = (RelativeLayout) findViewById(R.id.rlMustViewHolder);
		rlAdTextHolder = (RelativeLayout) findViewById(R.id.rlAdTextHolder);
		txtNativeAdButtonTitle = (CMSAutoResizeTextView) findViewById(R.id.txtNativeAdButtonTitle);
		pgLoading = (ProgressBar) findViewById(R.id.pgLoading);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		findViews();
		initImageLoader();
		
		// The preview gets a mutable copy, so it is a separate bitmap from the one getShareBitmap
		// returns; a null shareBitmap throws here.
		imagePreview.setImageBitmap(Constants.getInstance().shareBitmap.copy(Constants.getInstance().shareBitmap.getConfig(), true));
		
		if (Constants.getInstance().getValue("nativeADtextColor") != null) {
			try {
				Color.parseColor("#" + Constants.getInstance().getValue("nativeADtextColor"));
			} catch (Exception e) {
				
			}
		}

	}
	
	/**
	 * Must run before showNativeAd calls displayImage. RGB_565 stores 2 bytes per pixel instead of
	 * 4 for ARGB_8888, and only one decoded size per URI is kept in the weak memory cache.
	 */
	private void initImageLoader() {

	        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	        .cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
	        .build();

	        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration
	        .Builder(this)
	        .defaultDisplayImageOptions(defaultOptions)
			.memoryCache(new WeakMemoryCache())
	        .denyCacheImageMultipleSizesInMemory();

	        ImageLoaderConfiguration config = builder.build();

	        ImageLoader.getInstance().init(config);
	    
	}
	
	/**
	 * Set true once showNativeAd builds an ad and false in removeNativeAd; only
	 * nativeAvaiableForActionID checks it, so nativeDidClick still rebuilds.
	 */
	boolean nativeShowed = false;
	/**
	 * onWindowFocusChanged fires on every gain and loss of focus, so this flag limits the
	 * interstitial request to the first call per activity instance.
	 */
	boolean firstInit = true;
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (firstInit) {
			firstInit = false;
			CMSMain.showInterstitialForActionID(this, getString(R.string.cms_save_or_share));
		}
	}



	@Override
	public void takeoverADhiddenForActionID(String actionID) {
		
	}

	@Override
	public void takeoverADdisplayedForActionID(String actionID) {
		
	}
	
	@Override
	public void cmsStarted() {
		super.cmsStarted();
		// The last argument is true when showLoadingAfterCMSRestart equals YES in any letter case.
		LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start), Constants.getInstance().getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
	}



	@Override
	public void nativeAvaiableForActionID(String actionID) {
		
			
		// Skips the fetch while an ad is already shown, so repeated availability callbacks do not
		// replace it.
		if (!nativeShowed) {
			showNativeAd(CMSMain.getNativeAdForActionID(this, getString(R.string.cms_native)));
		}
	}
	
	/**
	 * GONE takes the ad out of layout, leaving its space to the other children, and resetting the
	 * flag lets the next availability callback show an ad again.
	 */
	private void removeNativeAd() {
		nativeShowed = false;
		nativeAd.setVisibility(View.GONE);
	}
	
	private void showNativeAd(CMSAd ad) {
		

			if (ad != null) {
				
				// Unlike the other flags here, nativeFinish must be exactly "YES", case-sensitive;
				// any other value, or none, hides the ad instead.
				if (Constants.getInstance().getValue("nativeFinish") != null && Constants.getInstance().getValue("nativeFinish").equals("YES")) {
					
					nativeShowed = true;
					
					// Both casts need the two views to sit in a LinearLayout; with weights 0.85
					// and 1.15 the ad gets 0.85 / 2.0 = 42.5% of the shared space and the preview
					// 57.5%.
					nativeAd.setVisibility(View.VISIBLE);
					
					((LinearLayout.LayoutParams) nativeAd.getLayoutParams()).weight = 0.85f;
					((LinearLayout.LayoutParams) imagePreview.getLayoutParams()).weight = 1.15f;
					
					imagePreview.invalidate();
					
					
					nativeAd.setBackgroundColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeFinishBgdColor")));
					
					txtNativeAdTitle.setText(NativeAdTitleFormat.formatTitleText(ad.getName()));
					txtNativeAdTitle.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeFinishTitleColor")));
					
					
					Drawable buttonBackground;
					GradientDrawable shape = new GradientDrawable();
					shape.setShape(GradientDrawable.RECTANGLE);
					
					// The radii array holds an x and a y radius for each of the four corners,
					// hence eight equal values of 5dp.
					if (Constants.getInstance().getValue("nativeFinishCtaRadius").equalsIgnoreCase("YES"))
					{
						float corners = ImageHelper.convertDpToPixel(5, this);
						shape.setCornerRadii(new float[] { corners, corners, corners, corners, corners, corners, corners, corners });
					}
				
					shape.setColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeFinishCtaBgdColor")));
					
					if (Constants.getInstance().getValue("nativeFinishCtaStroke").equalsIgnoreCase("YES"))
					{
						// For example, at a density of 2.0 this is 6 pixels; the cast drops any
						// fraction.
						int strokeWidth = (int) ImageHelper.convertDpToPixel(3, this);
						shape.setStroke(strokeWidth, Color.parseColor("#" + Constants.getInstance().getValue("nativeFinishCtaStrokeColor")));
					}
					
					buttonBackground = shape;
					
					txtNativeAdButtonTitle.setText(ad.getCallToAction());
					txtNativeAdButtonTitle.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("nativeFinishCtaTextColor")));
					txtNativeAdButtonTitle.setBackgroundDrawable(buttonBackground);
					
					// The ad content stays hidden behind the spinner until onLoadingComplete swaps
					// them; on failure or cancel neither callback changes visibility.
					llNativeItemRoot.setVisibility(View.INVISIBLE);
					pgLoading.setVisibility(View.VISIBLE);
					
					String img = ad.splashHorizontalLink();
					
					ImageLoader.getInstance().displayImage(img, imgNativeAd, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							pgLoading.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							
							// Swaps the spinner back out for the ad content once the image is
							// shown.
							if (pgLoading != null && llNativeItemRoot != null) {
								pgLoading.setVisibility(View.INVISIBLE);
								llNativeItemRoot.setVisibility(View.VISIBLE);
							}
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							
						}
					});
					

					// Only these three views are passed as click targets, together with the
					// nativeAd container.
					List<View> mViews = new ArrayList<View>();
					mViews.add(txtNativeAdTitle);
					mViews.add(txtNativeAdButtonTitle);
					mViews.add(imgNativeAd);

					
					ad.registerViewForInteraction(this, nativeAd, mViews);
					
					View mustView = ad.mustIncludeView(this);
					
					// Clears any must-include view from an earlier call, so rebuilding the ad
					// after a click does not stack a second one.
					if (rlMustViewHolder != null && rlMustViewHolder.getChildCount() > 0) {
						rlMustViewHolder.removeAllViews();
					}
					
					if (mustView != null) rlMustViewHolder.addView(mustView);
					
					// Tells the CMS library this ad's ID has been displayed.
					CMSMain.nativeAdUsed(this, ad.getAdID());
					
				} else
				{
					removeNativeAd();
				}
			}
	}

	/**
	 * Returns the original bitmap, not the copy shown in imagePreview.
	 */
	@Override
	protected Bitmap getShareBitmap() {
		return Constants.getInstance().shareBitmap;
	}

	@Override
	public void bannerAvaiableForActionID(String actionID) {
		// The banner is looked up by the cms_banner resource ID; the actionID argument is only
		// passed on to the superclass.
		ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));

		if (banner != null) {
			
			// Removing old children first keeps at most one banner in the slot when this callback
			// repeats.
			adView.removeAllViews();
			adView.addView(banner);
			adView.setVisibility(View.VISIBLE);
			adView.requestFocus();
		}
		super.bannerAvaiableForActionID(actionID);
	}



	@Override
	public void bannerUnavaibleForActionID(String actionID) {
		if (adView != null) 
			adView.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Only when the activity is stopped without finishing, as when it goes to the background,
		// does the CMS library decide whether the native ad is removed.
		if (!isFinishing()){
			if (CMSMain.shouldRemoveNativeAd()) {
				
				removeNativeAd();
			}
		}
	}
		
	
	@Override
	public void startInterstitialAvaiableForActionID(String actionId) {
		// The actionId argument is ignored; the LoadingManager singleton handles the state change.
		LoadingManager.getInstance().startInterstitialAvaiableForActionID();
	}
	
	@Override
	public void startInterstitialUnavaiableForActionID(String actionId) {
		LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
	}

	@Override
	public void nativeDidClick(String nativeID) {
		super.nativeDidClick(nativeID);
		
		// Fetches a fresh native ad after every click, whatever nativeShowed holds; a null ad
		// leaves the current one unchanged, since showNativeAd does nothing on null.
		showNativeAd(CMSMain.getNativeAdForActionID(this, getString(R.string.cms_native)));
	}
}
