package com.syvevan.dms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts AndroidWeb as the launcher does, with a loopback server URL stored as the Settings screen stores it. */
public abstract class AppTestCase {

	protected String serverURL = "http://127.0.0.1:1/offline/main.htm";
	protected ActivityController<AndroidWeb> controller;

	/**
	 * labelTable, langArray and language are static on AndroidWeb, so they outlive a single
	 * activity. Clearing them before each test keeps labels loaded in one test out of the next.
	 */
	@Before
	public void resetLabels() {
		AndroidWeb.labelTable.clear();
		AndroidWeb.langArray = null;
		AndroidWeb.language = null;
	}

	protected AndroidWeb start() {
		// setup() runs create, start and resume in one call, so the URL has to be stored first.
		// commit() writes it before the activity reads it; apply() might not.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serverURL", serverURL).commit();
		controller = Robolectric.buildActivity(AndroidWeb.class).setup();
		return controller.get();
	}

	/** Runs the main looper until done holds, as the UI thread would while background work goes on. */
	protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Waits at most 10 seconds. With a 20 ms sleep between rounds, that is roughly 500 rounds.
		long deadline = System.currentTimeMillis() + 10000;
		while(true) {
			// Runs the tasks that background work has posted to the main thread. done is checked
			// afterwards, so a state those tasks set is seen in the same round.
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean())
				return;
			if(System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** The bridge object the app registered as "android" on a view, as the page sees it. */
	protected static TlsJavaScriptInterface bridge(WebView view) {
		return (TlsJavaScriptInterface) shadowOf(view).getJavascriptInterface("android");
	}

	/** The text a screen shows in its TextView of that id. */
	protected static String label(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
