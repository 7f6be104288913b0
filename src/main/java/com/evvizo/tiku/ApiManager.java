/*
 * Holds app-wide objects built once from a Context: a preference helper, an API object, two
 * typefaces, and DAO setup through TikuUtil.
 */
package com.evvizo.tiku;

import android.content.Context;
import android.graphics.Typeface;

import com.evvizo.tiku.net.TiKuApi;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.until.TikuUtil;

public class ApiManager {

	private Context context;


	private TiKuApi configStore;
	private PrefsHelper settings;

	public static Typeface defaultTypeface;
	public static Typeface titleTypeface;

    /**
     * Starts as an empty instance from the no-argument constructor, so getInstance never returns
     * null, but its fields stay null until init runs.
     */
    private static ApiManager instance = new ApiManager();

	public static ApiManager getInstance() {
		return instance;
	}

	private ApiManager() {
	}

	private ApiManager(Context context) {
		this.context = context;

		instance = this;

		this.settings = PrefsHelper.getInstance();
		PrefsHelper.init(context);

		this.configStore = new TiKuApi();
		// Both typefaces load the same asset, and because they are static they are shared by every
		// instance.
		defaultTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/xihei.ttf");
		titleTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/xihei.ttf");
		TikuUtil.initDaos(context);
	}

	public static void init(Context context) {
		instance = new ApiManager(context);
	}


	public PrefsHelper getSettings() {
		return settings;
	}
	
	public TiKuApi getConfigStore() {
		return configStore;
	}

	public Context getContext() {
		return this.context;
	}

	public Typeface getDefaultTypeface() {
		return defaultTypeface;
	}

	public Typeface getTitleTypeface() {
		return titleTypeface;
	}
}
