package com.syvevan.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebTest extends AppTestCase {

	@Test
	public void startLoadsServerPageWithBridgeAndClearsHistoryOnce() {
		AndroidWeb act = start();
		ShadowWebView web = shadowOf(act.webView);
		assertEquals(serverURL, web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("android") instanceof TlsJavaScriptInterface);
		assertTrue(web.getWebViewClient() instanceof TlsWebViewClient);
		assertTrue(web.getWebChromeClient() instanceof TlsWebChromeClient);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(act.isFirstInstalled);

		web.getWebViewClient().onPageFinished(act.webView, serverURL);
		assertFalse(progress.isShowing());
		assertTrue(web.wasClearHistoryCalled());
		web.pushEntryToHistory("http://127.0.0.1/next.htm");
		web.pushEntryToHistory("http://127.0.0.1/other.htm");
		web.getWebViewClient().onPageFinished(act.webView, "http://127.0.0.1/other.htm");
		assertTrue("history is cleared only after the start page", act.webView.canGoBack());

		assertFalse("only the first start is a first install", start().isFirstInstalled);
	}

	@Test
	public void labelsFallBackToStringResources() {
		start();
		AndroidWeb.labelTable.put("processing", "Traitement");
		assertEquals("Traitement", AndroidWeb.getLabel("processing", R.string.processing));
		assertEquals("Initializing…", AndroidWeb.getLabel("initializing", R.string.initializing));
	}

	@Test
	public void settingsAddPickAndRemoveURLsAndChangedURLIsLoaded() {
		AndroidWeb act = start();
		AndroidWeb.preferences.edit().putString("theList", serverURL).commit();
		String other = "http://127.0.0.1:2/dms/main.htm";
		act.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		ShadowActivity shadow = shadowOf(act);
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());

		Preferences prefs = Robolectric.buildActivity(Preferences.class, new Intent(intent)).setup().get();
		assertFalse("a URL already listed is refused", prefs.addURL.getOnPreferenceChangeListener().onPreferenceChange(prefs.addURL, serverURL));
		assertTrue(prefs.addURL.getOnPreferenceChangeListener().onPreferenceChange(prefs.addURL, other));
		prefs.addURL.setText(other);
		shadow.receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(other, shadowOf(act.webView).getLastLoadedUrl());

		Preferences again = Robolectric.buildActivity(Preferences.class, new Intent(intent)).setup().get();
		assertEquals("the added URL stays listed", 2, again.urlList.getEntryValues().length);
		again.urlList.getOnPreferenceChangeListener().onPreferenceChange(again.urlList, serverURL);
		assertEquals(serverURL, AndroidWeb.preferences.getString("serverURL", null));
		again.urlList.setValue(other);
		again.btnRemoveURL.getOnPreferenceClickListener().onPreferenceClick(again.btnRemoveURL);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(act.getMainLooper()).idle();
		assertEquals(serverURL, AndroidWeb.preferences.getString("theList", null));
		assertEquals(1, again.urlList.getEntryValues().length);
		again.btnRemoveURL.getOnPreferenceClickListener().onPreferenceClick(again.btnRemoveURL);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(act.getMainLooper()).idle();
		assertEquals("the last URL can be removed", 0, again.urlList.getEntryValues().length);
		assertTrue(again.addURL.getOnPreferenceChangeListener().onPreferenceChange(again.addURL, "127.0.0.1:8080"));
		assertEquals("a URL with no path is listed as typed", "127.0.0.1:8080", again.urlList.getEntries()[0]);
	}

	@Test
	public void languageMenuOpensPickerAndSendsCodeToPage() {
		AndroidWeb act = start();
		TlsJavaScriptInterface page = bridge(act.webView);
		page.setLabel("en", new String[] { "language:Langue", "language_array:en/English;fr/Français" });
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		assertEquals("Langue", menu.findItem(R.id.language).getTitle());
		assertEquals("Reload", menu.findItem(R.id.reload).getTitle());

		act.onOptionsItemSelected(menu.findItem(R.id.language));
		Intent intent = shadowOf(act).getNextStartedActivityForResult().intent;
		LanguageSettingActivity picker = Robolectric.buildActivity(LanguageSettingActivity.class, new Intent(intent)).setup().get();
		picker.findViewById(1).performClick();
		shadowOf(act).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("javascript:onLanguageChanged('fr')", shadowOf(act.webView).getLastLoadedUrl());
	}

	@Test
	public void menuReloadsAndBackGoesBackThenQuits() {
		AndroidWeb act = start();
		act.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
		assertEquals(1, shadowOf(act.webView).getReloadInvocations());

		shadowOf(act.webView).setCanGoBack(true);
		bridge(act.webView).doBackAction();
		assertEquals(1, shadowOf(act.webView).getGoBackInvocations());
		assertFalse(act.isFinishing());
		shadowOf(act.webView).setCanGoBack(false);
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(act.isFinishing());

		AndroidWeb other = start();
		other.onOptionsItemSelected(new RoboMenuItem(R.id.quit));
		assertTrue(other.isFinishing());
	}

	@Test
	public void loadingBarTurnsWhileShownAndHides() {
		AndroidWeb act = start();
		View bar = act.findViewById(R.id.syncBar);
		View icon = act.findViewById(R.id.syncIcon);
		assertEquals(View.GONE, bar.getVisibility());
		bridge(act.webView).showHideLoadingBar(true);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Processing", ((android.widget.TextView) act.findViewById(R.id.syncText)).getText().toString());
		shadowOf(act.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
		assertTrue(icon.getRotation() > 0);
		bridge(act.webView).showHideLoadingBar(false);
		assertEquals(View.GONE, bar.getVisibility());
	}
}
