/*
 * Runs once per process before any activity starts. It measures the screen into static fields that
 * other code reads, registers a fixed set of ad test device ids, turns two string resources into
 * the flags passed to CMSMain.startCMS, and configures the global ImageLoader singleton.
 * attachBaseContext installs MultiDex before onCreate runs, so classes in secondary dex files can
 * be loaded during startup.
 */
package com.cyririx;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSMain;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class UIApplication extends Application {
	
	/**
	 * Screen diagonal in inches, taken from the resources' display metrics. It is written only as
	 * a side effect of getScreenSizeInInches, which also uses it to pick the scale multiplier.
	 */
	public static double inches = 0;
	public static double screenInches = 0;
	/**
	 * Display density, doubled when the diagonal is over 9 inches and multiplied by 1.5 when it is
	 * over 6. For example, density 2.0 on a 10 inch screen gives 4.0, and on a 5 inch screen it
	 * stays 2.0.
	 */
	public static float scale;
	public static float WIDTH;
	public static float HEIGHT;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before anything reads inches, scale, WIDTH or HEIGHT, because those fields are
		// only filled in as side effects of this call.
		screenInches = getScreenSizeInInches(this.getApplicationContext());
		AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");
		AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5");
		AdSettings.addTestDevice("410280d2fe58bdb324d418d17bdab050");
		AdSettings.addTestDevice("537DB7B75D936D3B9309FC171CF732C6");
		AdSettings.addTestDevice("0EAB152358A5F1232120F3EFB1A0841E");
		AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");
		AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");
		AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
		AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");
		AdSettings.addTestDevice("589c72e576adab22efd897a7ddfc9f13");
		// The resource text is compared case-insensitively, so "yes" also counts; any other value,
		// empty included, becomes false.
		String version = this.getString(R.string.CMSfromServer).equalsIgnoreCase("YES") ? "YES" : "NO";
		String crossPromotion = this.getString(R.string.crossPromotion).equalsIgnoreCase("YES") ? "YES" : "NO";

		// start CMS
		CMSMain.startCMS(version.equals("YES"), crossPromotion.equals("YES"));
		// The ImageLoader singleton must be initialised before any image is displayed through it,
		// so this happens at process start.
		this.initImageLoader();
	}

    // iniciate Images Loader from UImage Loaded library
    private void initImageLoader() {
        // Images are cached on disc, scaled to the exact target size and decoded as RGB_565. That
        // format uses 2 bytes per pixel instead of 4 but drops the alpha channel.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // push params to config
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache());

        // WeakMemoryCache holds bitmaps through weak references, so the garbage collector may drop
        // them and they are then reloaded from the disc cache.
        ImageLoaderConfiguration config = builder.build();

        // make instance
        // here we must create this class on startup of app
        ImageLoader.getInstance().init(config);
    }
	
	
	/**
	 * Returns the diagonal computed from the default display's metrics, e.g. 1080x1920 at 480 dpi
	 * gives 2.25 and 4.0 inches, so sqrt(5.0625 + 16) is about 4.59. It also writes inches, scale,
	 * WIDTH and HEIGHT.
	 */
	public static double getScreenSizeInInches(Context context) {
		
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics dm = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(dm);
	    int widthPixels = dm.widthPixels;
	    int heightPixels = dm.heightPixels;
	    int densityDpi = dm.densityDpi;
	    double wi = (double)widthPixels / (double)densityDpi;
	    double hi = (double)heightPixels / (double)densityDpi;
	    double x = Math.pow(wi, 2);
	    double y = Math.pow(hi, 2);
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // This is computed from the resources' metrics, separately from the value that is
	    // returned.
	    inches = Math.sqrt(metrics.widthPixels * metrics.widthPixels
				+ metrics.heightPixels * metrics.heightPixels)
				/ metrics.densityDpi;
	   scale = metrics.density;
	   if(inches > 9){
		   scale *= 2;
	   }else if(inches>6){
		   scale *= 1.5;
	   }
	   
	   Display display = wm.getDefaultDisplay();
	   // The default display's pixel size in its orientation at the moment of the call; it is not
	   // updated when the device rotates later.
	   WIDTH = (float) display.getWidth();
	   HEIGHT = (float) display.getHeight();
	    
	    return Math.sqrt(x+y);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
	
}
