/*
 * Robolectric tests drive AndroidWeb's file transfers against a DocumentServer that each test gets
 * fresh in its own temporary folder and that is closed after the test. Uploads and downloads are
 * started through bridge(...) on the web view, and updates through the menu or the bridge. Each
 * test then checks the server folder, external storage, toasts and started intents. The checks end
 * once the loading bar is hidden and its label shows the operation's string.
 */
package com.syvevan.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest extends AppTestCase {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private DocumentServer server;

	@Before
	public void startServer() throws Exception {
		server = new DocumentServer(temp.newFolder("server"));
		// This @Before method runs before each test body, so the URL is set before a test calls
		// start().
		serverURL = server.url("offline/main.htm");
	}

	@After
	public void stopServer() {
		server.close();
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * text is a string resource id; the wait ends only when the bar is gone and its label reads
	 * that string.
	 */
	private static void waitForLoadingBarSaying(final AndroidWeb act, final int text) throws Exception {
		waitFor("the loading bar to hide", () -> act.findViewById(R.id.syncBar).getVisibility() == View.GONE
				&& act.getString(text).equals(label(act, R.id.syncText)));
	}

	@Test
	public void uploadPostsEachFileAndSkipsWhatIsNoFile() throws Exception {
		AndroidWeb act = start();
		File a = write(temp.newFile("a.txt"), "first\r\n--line");
		File b = write(temp.newFile("b.jpg"), "second");
		// Paths are joined by "\n" and the middle one names no file, so the upload must skip it
		// and still send the other two. The CRLF and "--" in a.txt check that content resembling a
		// multipart boundary arrives unchanged.
		bridge(act.webView).uploadFiles("upload", a.getPath() + "\n" + temp.getRoot() + "/missing.txt\n" + b.getPath());
		waitForLoadingBarSaying(act, R.string.uploading);
		assertEquals("first\r\n--line", read(new File(server.folder, "a.txt")));
		assertEquals("second", read(new File(server.folder, "b.jpg")));
		assertFalse(new File(server.folder, "missing.txt").exists());
	}

	@Test
	public void downloadSavesFilesWithCookieUnderLocalPathAndViewsTheLast() throws Exception {
		write(new File(server.folder, "docs/a.txt"), "alpha");
		write(new File(server.folder, "docs/my report.pdf"), "%PDF");
		AndroidWeb act = start();
		bridge(act.webView).downloadFiles("sid=42", server.url("docs/a.txt") + "\n" + server.url("docs/my%20report.pdf"), "Download/dms", "View");
		waitFor("the download toast", () -> ShadowToast.getTextOfLatestToast() != null);
		waitForLoadingBarSaying(act, R.string.downloading);

		File folder = new File(Environment.getExternalStorageDirectory(), "Download/dms");
		assertEquals(act.getString(R.string.download_to) + " " + folder.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals("alpha", read(new File(folder, "a.txt")));
		assertEquals("%PDF", read(new File(folder, "my report.pdf")));
		// The server records cookies in request order, so the last entry belongs to the final
		// download request.
		assertEquals("sid=42", server.cookies.get(server.cookies.size() - 1));
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(folder, "my report.pdf")), view.getData());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void updateMenuFetchesTheAppPackageAndOpensItForInstall() throws Exception {
		// DMS.apk sits beside offline/main.htm, the page serverURL points to.
		write(new File(server.folder, "offline/DMS.apk"), "package");
		AndroidWeb act = start();
		act.onOptionsItemSelected(new RoboMenuItem(R.id.update));
		waitFor("the installer", () -> shadowOf(act).peekNextStartedActivity() != null);
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DMS.apk");
		Intent install = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("package", read(apk));
		waitForLoadingBarSaying(act, R.string.downloading);
	}

	@Test
	public void failedUpdateHidesTheBarAndSaysSo() throws Exception {
		AndroidWeb act = start();
		// No DMS.apk is written here, so the server answers 404, and the test expects a toast
		// naming that code and no installer.
		bridge(act.webView).doUpdate();
		waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
		waitForLoadingBarSaying(act, R.string.downloading);
		assertNull(shadowOf(act).getNextStartedActivity());
	}
}
