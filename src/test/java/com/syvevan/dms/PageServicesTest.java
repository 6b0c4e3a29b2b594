/*
 * Checks the page-facing services of AndroidWeb and its TlsJavaScriptInterface bridge, each on an
 * activity started with the default loopback server URL. Named sub-views are TlsWebView children
 * of mainLayout; each gets its own bridge plus a "view" interface, and back closes them in reverse
 * order of registered back actions. Other tests cover window flags, background, progress dialog
 * text, orientation, full-screen content, date picking, device answers, file handling, outside
 * links and local storage that lasts across restarts. What the app sends to a page is read as the
 * javascript: URL last loaded into that view.
 */
package com.syvevan.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageServicesTest extends AppTestCase {

	/**
	 * Counts only TlsWebView children of mainLayout, so index 0 is the first opened view (the
	 * first test shows the main view is not matched), and returns null when there are fewer such
	 * children.
	 */
	private TlsWebView subView(AndroidWeb act, int index) {
		ViewGroup layout = (ViewGroup) act.findViewById(R.id.mainLayout);
		int found = -1;
		for(int i = 0; i < layout.getChildCount(); i++)
			if(layout.getChildAt(i) instanceof TlsWebView && ++found == index)
				return (TlsWebView) layout.getChildAt(i);
		return null;
	}

	@Test
	public void openViewPutsNamedViewOverMainViewWithBothBridges() {
		AndroidWeb act = start();
		// The given numbers become the view's left and top margins and its width.
		bridge(act.webView).openView("detail", "http://127.0.0.1:1/a.htm", 10, 20, 200, 150);
		TlsWebView view = subView(act, 0);
		assertEquals("detail", view.getName());
		assertEquals("http://127.0.0.1:1/a.htm", shadowOf(view).getLastLoadedUrl());
		// The view registers itself as the "view" interface next to its own bridge and a
		// TlsWebViewClient.
		assertSame(view, shadowOf(view).getJavascriptInterface("view"));
		assertTrue(bridge(view) instanceof TlsJavaScriptInterface);
		assertTrue(shadowOf(view).getWebViewClient() instanceof TlsWebViewClient);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(200, params.width);

		// Opening an existing name reuses that view and loads the new URL instead of adding a
		// second child.
		bridge(act.webView).openView("detail", "http://127.0.0.1:1/b.htm", 0, 0, 100, 100);
		assertSame(view, subView(act, 0));
		assertNull(subView(act, 1));
		assertEquals("http://127.0.0.1:1/b.htm", shadowOf(view).getLastLoadedUrl());

		view.close();
		assertNull(subView(act, 0));
	}

	@Test
	public void backClosesTheViewRegisteredLast() {
		AndroidWeb act = start();
		bridge(act.webView).openView("one", "http://127.0.0.1:1/1.htm", 0, 0, 100, 100);
		bridge(act.webView).openView("two", "http://127.0.0.1:1/2.htm", 0, 0, 100, 100);
		TlsWebView one = subView(act, 0), two = subView(act, 1);
		// Both views register a back action, and one back key closes only "two", the one
		// registered last.
		one.addBackAction();
		two.addBackAction();
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertSame(one, subView(act, 0));
		assertNull(subView(act, 1));

		// With no back action left, doBackAction falls through to the main view's history: goBack
		// runs once and "one" stays open.
		one.removeBackAction();
		shadowOf(act.webView).setCanGoBack(true);
		bridge(act.webView).doBackAction();
		assertSame("a view without back action stays", one, subView(act, 0));
		assertEquals(1, shadowOf(act.webView).getGoBackInvocations());
	}

	@Test
	public void pageSetsTitleBarBackgroundDialogAndOrientation() throws Exception {
		AndroidWeb act = start();
		TlsJavaScriptInterface page = bridge(act.webView);
		// showTitleBar(false) sets FLAG_FULLSCREEN on the window, and showTitleBar(true) clears
		// it.
		int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		page.showTitleBar(false);
		assertTrue((act.getWindow().getAttributes().flags & fullscreen) != 0);
		page.showTitleBar(true);
		assertEquals(0, act.getWindow().getAttributes().flags & fullscreen);

		File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bg.png");
		try(FileOutputStream out = new FileOutputStream(image)) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// setBackground takes an image path and a color; the main view ends up with both the color
		// and a BitmapDrawable.
		page.setBackground(image.getPath(), 0xff336699);
		assertEquals(0xff336699, shadowOf(act.webView).getBackgroundColor());
		assertTrue(act.webView.getBackground() instanceof BitmapDrawable);

		// The latest dialog after start is the ProgressDialog, and setDialogTitleAndMessage
		// changes its title and message in place.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		page.setDialogTitleAndMessage("Wait", "Loading files");
		assertEquals("Wait", shadowOf(progress).getTitle());
		assertEquals("Loading files", shadowOf(progress).getMessage());

		// Code 2 gives landscape; code 3 is not mapped, so the earlier orientation stays.
		page.setOrientation(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		page.setOrientation(3);
		assertEquals("an unknown orientation is ignored", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
	}

	@Test
	public void fullScreenContentShowsAndGoesOnNewLink() {
		AndroidWeb act = start();
		final boolean[] hidden = { false };
		View content = new View(act);
		// Content from the chrome client is added to mainLayout; a new link on the server removes
		// it and calls the callback's onCustomViewHidden.
		shadowOf(act.webView).getWebChromeClient().onShowCustomView(content, new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
				hidden[0] = true;
			}
		});
		assertSame(act.findViewById(R.id.mainLayout), content.getParent());
		shadowOf(act.webView).getWebViewClient().shouldOverrideUrlLoading(act.webView, serverURL + "?next");
		assertNull(content.getParent());
		assertTrue(hidden[0]);
	}

	@Test
	public void pickedDateIsWrittenIntoThePageElement() {
		AndroidWeb act = start();
		bridge(act.webView).pickDate("due");
		// The picker opens in the current year; the chosen date comes back as a javascript: URL
		// that sets the element's value, with month index 0 written as 01 and day 5 as 05.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		java.util.Calendar today = java.util.Calendar.getInstance();
		assertEquals(today.get(java.util.Calendar.YEAR), dialog.getDatePicker().getYear());
		dialog.updateDate(2026, 0, 5);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(act.getMainLooper()).idle();
		assertEquals("javascript:document.getElementById('due').value='2026-01-05';void(0);",
				shadowOf(act.webView).getLastLoadedUrl());
	}

	@Test
	public void deviceAnswers() {
		AndroidWeb act = start();
		// ANDROID_ID is written before the call so getDeviceID has a known value; the other
		// answers are compared with what Robolectric's environment reports.
		Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		TlsJavaScriptInterface page = bridge(act.webView);
		assertEquals("device-42", page.getDeviceID());
		assertEquals("1.0", page.getAppVersion());
		assertEquals(android.os.Build.VERSION.RELEASE, page.getAndroidVersion());
		assertEquals(act.getResources().getDisplayMetrics().widthPixels, page.getScreenWidth());
		assertTrue(page.isFirstInstalled());
		assertFalse(page.isWiFiConnected());
	}

	@Test
	public void filesAreMadeDeletedTypedAndViewed() throws Exception {
		AndroidWeb act = start();
		TlsJavaScriptInterface page = bridge(act.webView);
		File root = Environment.getExternalStorageDirectory();
		File deep = new File(root, "docs/a/b");
		// createFolder creates the missing intermediate folders as well.
		assertTrue(page.createFolder(deep.getPath()));
		assertTrue(deep.isDirectory());
		File file = new File(root, "docs/report.PDF");
		new FileOutputStream(file).close();
		new FileOutputStream(new File(deep, "x.txt")).close();

		// chooseFile takes a path relative to external storage and lists entries as Name/Type
		// records, FOLD for folders and FILE for files; a path that does not exist lists the root
		// instead.
		String listing = page.chooseFile("docs");
		assertTrue(listing, listing.contains("{Name:\"a\",Type:\"FOLD\"}") && listing.contains("{Name:\"report.PDF\",Type:\"FILE\""));
		assertTrue("a folder that is not there lists the root", page.chooseFile("missing/path").contains("{Name:\"docs\",Type:\"FOLD\"}"));

		// The type is found from the upper-case PDF extension.
		assertEquals("application/pdf", page.getContentType(file.getPath()));
		page.viewFile(file.getPath());
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("application/pdf", intent.getType());
		page.viewFile(file.getPath(), "text/plain");
		assertEquals("text/plain", shadowOf(act).getNextStartedActivity().getType());

		// checkActivities(true) makes Robolectric reject intents that no activity resolves, so
		// viewFile shows the no_viewer_found toast instead of starting a viewer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		page.viewFile(file.getPath());
		assertEquals(act.getString(R.string.no_viewer_found), ShadowToast.getTextOfLatestToast());

		// deleteFiles takes newline-separated paths, removes a folder with its contents and leaves
		// the parent docs folder.
		assertTrue(page.deleteFiles(new File(root, "docs/a").getPath() + "\n" + file.getPath()));
		assertFalse(new File(root, "docs/a").exists());
		assertFalse(file.exists());
		assertTrue(new File(root, "docs").exists());
	}

	@Test
	public void openURLHandsLinkToThePhone() {
		AndroidWeb act = start();
		bridge(act.webView).openURL("http://127.0.0.1:1/page.htm");
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1:1/page.htm", intent.getDataString());
		// After checkActivities(true), "tel:123" has no handler, so openURL shows a toast instead
		// of failing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		bridge(act.webView).openURL("tel:123");
		assertEquals(act.getString(R.string.no_viewer_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkOffTheServerGoesToThePhoneAndOneNoAppTakesIsTold() {
		AndroidWeb act = start();
		WebViewClient client = shadowOf(act.webView).getWebViewClient();
		// The client returns true for a link off the server and sends it out as an ACTION_VIEW
		// intent; when no app takes it, the toast shows and the call still returns true.
		assertTrue(client.shouldOverrideUrlLoading(act.webView, "http://example.com/doc.htm"));
		assertEquals("http://example.com/doc.htm", shadowOf(act).getNextStartedActivity().getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(act.webView, "tel:123"));
		assertEquals(act.getString(R.string.no_viewer_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void localStorageOutlivesRestartAndIgnoresEmptyName() {
		// Each start builds a new activity, so reading "abc" in the third shows the value lasts
		// across restarts; an empty name is not stored and reads back as an empty string.
		bridge(start().webView).setLocalStorageItem("token", "abc");
		bridge(start().webView).setLocalStorageItem("", "lost");
		TlsJavaScriptInterface page = bridge(start().webView);
		assertEquals("abc", page.getLocalStorageItem("token"));
		assertEquals("", page.getLocalStorageItem(""));
	}
}
