package com.syvevan.dms;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts AndroidWeb as the launcher does, with a loopback server URL stored as the Settings screen stores it. */
public abstract class AppTestCase {

	protected String serverURL = "http://127.0.0.1:1/offline/main.htm";
	protected ActivityController<AndroidWeb> controller;

	@Before
	public void resetLabels() {
		AndroidWeb.labelTable.clear();
		AndroidWeb.langArray = null;
		AndroidWeb.language = null;
	}

	protected AndroidWeb start() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serverURL", serverURL).commit();
		controller = Robolectric.buildActivity(AndroidWeb.class).setup();
		return controller.get();
	}

	/** The bridge object the app registered as "android" on a view, as the page sees it. */
	protected static TlsJavaScriptInterface bridge(WebView view) {
		return (TlsJavaScriptInterface) shadowOf(view).getJavascriptInterface("android");
	}
}
