package com.syvevan.dms;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The start command, not a test: runs the app on Robolectric, the host that stands in for a phone.
 * It stores a loopback server URL (-DserverURL, with a default) as the "serverURL" preference, as
 * the Settings screen does, registers the media index stand-in, starts AndroidWeb as the launcher
 * would, and prints what the main view loaded and the menu's titles. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		String serverURL = System.getProperty("serverURL", "http://127.0.0.1:8080/offline/main.htm");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serverURL", serverURL).commit();
		Robolectric.setupContentProvider(MediaIndexProvider.class, "media");
		AndroidWeb act = Robolectric.buildActivity(AndroidWeb.class).setup().get();
		System.out.println("Main view loaded: " + shadowOf(act.webView).getLastLoadedUrl());
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		StringBuilder titles = new StringBuilder();
		for(int i = 0; i < menu.size(); i++)
			titles.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
		System.out.println("Menu: " + titles);
	}
}
