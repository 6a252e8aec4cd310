/*
 * Wraps an incoming Intent: it keeps the intent's data Uri and, only when the intent is non-null,
 * presets the mode parameter to "hourly", while tab starts at the favorites mode.
 */
package ru.privara.privara;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import ru.privara.privara.ui.ActMain;

public class DeepLink {
	
	private final static String TAG = DeepLink.class.getSimpleName();
	public final HashMap<String, String> params = new HashMap<String, String>();

	private final String schemeName = "gismeteopro";
	public Uri data;

	private final String modeCurrent = "current";
	private final String modeNearby = "nearby";
	private final String modeFavorites = "favorites";
	private final String modeHourly = "hourly";
	private final String modeDaily = "daily";
	
	private final String paramCity = "city";
	private final String paramId = "id";
	private final String paramMode = "mode";
	
	public String tab = modeFavorites;
	
	public DeepLink(Intent pIntent) {
		data = null;
	    if (pIntent != null) {
	    	data = pIntent.getData();
	        params.put(paramMode, modeHourly);
	    }

	}
	
	/**
	 * Writes ActMain and main tab 1 as the last screen through Settings2.instance, so
	 * Settings2.init must already have run or this throws NullPointerException.
	 */
	public static void openMainScreen() {
		Settings2.instance.setLastScreen(ActMain.class.getCanonicalName());
		Settings2.instance.setLastMainTab(1);
	}

}
