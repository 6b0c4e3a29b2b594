/*
 * Exercises the backup flow under Robolectric. The page's bridge call mediaBackup starts
 * CustomGalleryBackupActivity for a result, and the test builds that screen from the same intent.
 * It then ticks folders in the screen's internal and external grids and hands the screen's result
 * back to AndroidWeb, which uploads into the server's Phone and Card folders. Folder choices are
 * saved in AndroidWeb.preferences under the lower-cased user name plus ".backupFolders", one path
 * per line. Each test starts from an emptied card folder, and a backup counts as finished when a
 * toast appears on the main looper.
 */
package com.syvevan.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends MediaTestCase {

	/**
	 * Second storage root, named by the SECONDARY_STORAGE environment variable; pictures put here
	 * fill the external-storage grid and are uploaded into the Card folder.
	 */
	private final File card = new File(System.getenv("SECONDARY_STORAGE"));
	/**
	 * Intent AndroidWeb last started for a result, kept so the backup screen's result can be
	 * delivered back against it.
	 */
	private Intent request;

	@Before
	public void emptyCard() throws Exception {
		// Reverse path order puts children before their parents, for example "DCIM/c.jpg" before
		// "DCIM", so each folder is already empty when File.delete reaches it.
		if(card.exists())
			try(Stream<Path> paths = Files.walk(card.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		// Recreated after the wipe so later media(...) calls under the card start from an empty
		// tree.
		card.mkdirs();
	}

	/**
	 * Calls the bridge as a page would and takes the intent AndroidWeb started for a result. It
	 * checks that the user name travels as the username extra, builds the screen from a copy of
	 * that intent, and waits for the progress dialog to close so grid counts are final.
	 */
	private CustomGalleryBackupActivity openBackup(AndroidWeb act, String username) throws Exception {
		bridge(act.webView).mediaBackup("backup", "Phone", "Card", username);
		request = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(username, request.getStringExtra("username"));
		CustomGalleryBackupActivity backup = Robolectric.buildActivity(CustomGalleryBackupActivity.class, new Intent(request)).setup().get();
		waitForPage();
		return backup;
	}

	/** The checkbox of the folder cell, as the grid binds it. */
	private static CheckBox folder(CustomGalleryBackupActivity.ImageAdapter adapter, String path) {
		// Scans the adapter rows for the folder path and binds a fresh cell through getView, so
		// the checkbox returned has the adapter's click handling; an unknown path fails the test
		// instead of returning null.
		for(int i = 0; i < adapter.getCount(); i++)
			if(adapter.images.get(i).folderPath.equals(path))
				return ((CustomGalleryBackupActivity.ViewHolder) adapter.getView(i, null, null).getTag()).checkbox;
		throw new AssertionError("no folder " + path);
	}

	@Test
	public void pickedFoldersAreBackedUpIntoPhoneAndCardFolders() throws Exception {
		File camera = media(new File(root, "DCIM/Camera/a.jpg"), 1).getParentFile();
		media(new File(root, "Pictures/b.jpg"), 2);
		media(new File(card, "DCIM/c.jpg"), 3);
		media(new File(card, "DCIM/d.jpg"), 4);
		AndroidWeb act = start();
		CustomGalleryBackupActivity backup = openBackup(act, "Alice");
		assertEquals(act.getString(R.string.photoGallery), label(backup, R.id.Title));
		// DCIM/Camera and Pictures give two internal rows; both card pictures sit in DCIM, so the
		// external grid has a single row.
		assertEquals(2, backup.isImageAdapter.getCount());
		assertEquals(1, backup.esImageAdapter.getCount());
		assertFalse(backup.findViewById(R.id.backupBtn).isEnabled());

		// Select-all on the card grid ticks its one folder, which the label then counts as 1.
		backup.chk_es_selectAll.performClick();
		assertEquals("External Storage (1)", label(backup, R.id.ES_Label));
		folder(backup.isImageAdapter, camera.getPath()).performClick();
		// The card folder, ticked first, comes before the camera folder in the saved
		// newline-joined list, and the key uses "alice" although the user was passed as "Alice".
		assertEquals(new File(card, "DCIM").getPath() + "\n" + camera.getPath(), AndroidWeb.preferences.getString("alice.backupFolders", null));

		backup.findViewById(R.id.backupBtn).performClick();
		// Hands the backup screen's result to AndroidWeb as the framework would on return; the
		// bridge then reports a backup running until the finish toast shows.
		shadowOf(act).receiveResult(request, shadowOf(backup).getResultCode(), shadowOf(backup).getResultIntent());
		assertTrue(bridge(act.webView).isMediaBackuping());
		waitFor("the backup", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(act.getString(R.string.backupFinish), ShadowToast.getTextOfLatestToast());
		assertFalse(bridge(act.webView).isMediaBackuping());
		// Only ticked folders are sent: a.jpg goes to Phone, both card files go to Card, and b.jpg
		// from the unticked Pictures folder goes nowhere.
		assertTrue(new File(server.folder, "Phone/a.jpg").exists());
		assertTrue(new File(server.folder, "Card/c.jpg").exists() && new File(server.folder, "Card/d.jpg").exists());
		assertFalse(new File(server.folder, "Phone/b.jpg").exists());
	}

	@Test
	public void folderTicksCountEnableBackupAndAreSavedPerUser() throws Exception {
		File camera = media(new File(root, "DCIM/Camera/a.jpg"), 1).getParentFile();
		File pictures = media(new File(root, "Pictures/b.jpg"), 2).getParentFile();
		AndroidWeb act = start();
		CustomGalleryBackupActivity backup = openBackup(act, "Bob");
		folder(backup.isImageAdapter, camera.getPath()).performClick();
		assertTrue(backup.findViewById(R.id.backupBtn).isEnabled());
		assertEquals("Internal Storage (1)", label(backup, R.id.IS_Label));
		assertEquals(camera.getPath(), AndroidWeb.preferences.getString("bob.backupFolders", null));
		folder(backup.isImageAdapter, pictures.getPath()).performClick();
		assertTrue("ticking the last folder ticks select-all", backup.chk_is_selectAll.isChecked());
		// Unticking one of two folders clears select-all but keeps backup enabled; unticking the
		// last disables it and saves an empty string rather than dropping the key.
		folder(backup.isImageAdapter, camera.getPath()).performClick();
		assertFalse(backup.chk_is_selectAll.isChecked());
		assertTrue(backup.findViewById(R.id.backupBtn).isEnabled());
		folder(backup.isImageAdapter, pictures.getPath()).performClick();
		assertFalse(backup.findViewById(R.id.backupBtn).isEnabled());
		assertEquals("", AndroidWeb.preferences.getString("bob.backupFolders", null));

		// A list written straight into preferences is read back when the screen reopens, ticking
		// and counting that folder.
		AndroidWeb.preferences.edit().putString("bob.backupFolders", pictures.getPath()).commit();
		CustomGalleryBackupActivity again = openBackup(act, "Bob");
		assertTrue(folder(again.isImageAdapter, pictures.getPath()).isChecked());
		assertTrue(again.findViewById(R.id.backupBtn).isEnabled());
		assertEquals("Internal Storage (1)", label(again, R.id.IS_Label));

		again.findViewById(R.id.SettingBtn).performClick();
		Intent settings = shadowOf(again).getNextStartedActivity();
		assertEquals(CustomGalleryBackupSettingActivity.class.getName(), settings.getComponent().getClassName());
		CustomGalleryBackupSettingActivity setting = Robolectric.buildActivity(CustomGalleryBackupSettingActivity.class, settings).setup().get();
		assertEquals(act.getString(R.string.backupSetting), label(setting, R.id.Title));
		// The second setting stays disabled until the first is ticked, which saves the string
		// "true" under bob.backupAfterLogon.
		assertFalse(setting.findViewById(R.id.SettingChkTwo).isEnabled());
		setting.findViewById(R.id.SettingChkOne).performClick();
		assertEquals("true", AndroidWeb.preferences.getString("bob.backupAfterLogon", null));
		assertTrue(setting.findViewById(R.id.SettingChkTwo).isEnabled());
	}

	@Test
	public void savedFoldersAreBackedUpUntilCancelled() throws Exception {
		File saved = new File(root, "Saved");
		saved.mkdirs();
		// Twenty pictures plus a text file; the final count of 20 shows the text file is not sent.
		for(int i = 0; i < 20; i++)
			Files.write(new File(saved, "s" + i + ".jpg").toPath(), new byte[] { 1 });
		Files.write(new File(saved, "notes.txt").toPath(), new byte[] { 1 });
		AndroidWeb act = start();
		AndroidWeb.preferences.edit().putString("carol.backupFolders", saved.getPath()).commit();
		TlsJavaScriptInterface page = bridge(act.webView);

		// doBackupFiles backs up the saved folders without the picker. Cancelling right after the
		// start stops the run early, so fewer than 20 files, or no Phone folder at all, reach the
		// server.
		page.doBackupFiles("backup", "Phone", "Card", "Carol");
		page.cancelMediaBackup();
		waitFor("the cancelled backup", () -> ShadowToast.getTextOfLatestToast() != null);
		String[] sent = new File(server.folder, "Phone").list();
		assertTrue(sent == null || sent.length < 20);

		// Clearing the last toast lets the next wait see only the toast from the second run.
		ShadowToast.reset();
		page.doBackupFiles("backup", "Phone", "Card", "Carol");
		waitFor("the backup", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(20, new File(server.folder, "Phone").list().length);
	}

	@Test
	public void getPhotosListsTheIndexedJpgFiles() throws Exception {
		// The expected result is a.jpg alone: b.png is not a jpg, empty.jpg has zero length, and
		// gone.jpg has an index row but no file. The last two rows are inserted raw into the
		// images index.
		File a = media(new File(root, "DCIM/a.jpg"), 1);
		media(new File(root, "DCIM/b.png"), 2);
		File empty = new File(root, "DCIM/empty.jpg");
		empty.createNewFile();
		for(String path : new String[] { empty.getPath(), root + "/DCIM/gone.jpg" }) {
			ContentValues row = new ContentValues();
			row.put("_data", path);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
		assertEquals(a.getPath(), bridge(start().webView).getPhotos());
	}
}
