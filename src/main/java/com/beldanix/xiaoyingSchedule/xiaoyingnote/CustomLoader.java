/*
 * Gives the app one shared set of display options, which cache images in memory and on disk, and
 * one Universal Image Loader singleton. The loader is set up with the default configuration the
 * first time it is asked for.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The one Universal Image Loader of the app and the display options every caller passes.
 */
public class CustomLoader {
	public static final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	/**
	 * Initialises the loader for the application on the first call only.
	 */
	public static synchronized ImageLoader getLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		// The check and the init both run under the class lock, so two first callers set the
		// loader up only once. Passing the application context keeps the loader from holding an
		// activity.
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return loader;
	}
}
