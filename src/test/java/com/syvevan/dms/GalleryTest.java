/*
 * Drives CustomGalleryActivity, which AndroidWeb starts for a result when the page's bridge calls
 * mediaBrowsing. The test builds the screen from that intent, picks a media type on its spinner
 * and waits for the progress dialog to close before reading the grid. Tests cover how the four
 * spinner positions split camera-folder and other photos and videos, 60-item paging, selecting,
 * viewing, uploading into the server folder, and deleting after confirmation. Cells are bound
 * fresh through getView and read through their ViewHolder tags, so clicks reach the handlers the
 * adapter installs.
 */
package com.syvevan.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends MediaTestCase {

	/**
	 * Intent of the most recent mediaBrowsing request; each openGallery call replaces it, so an
	 * upload result is delivered against the request that opened that gallery.
	 */
	private Intent request;

	/**
	 * The first test shows the spinner positions: 0 is camera-folder photos, 1 other photos, 2
	 * camera-folder videos and 3 other videos.
	 */
	private CustomGalleryActivity openGallery(AndroidWeb act, int mediaType) throws Exception {
		bridge(act.webView).mediaBrowsing("upload");
		request = shadowOf(act).getNextStartedActivityForResult().intent;
		CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(request)).setup().get();
		((Spinner) gallery.findViewById(R.id.mediaType)).setSelection(mediaType);
		waitForPage();
		return gallery;
	}

	/**
	 * Binds a new cell with the grid as parent, so each call reflects the adapter's current data
	 * and selection.
	 */
	private static View item(CustomGalleryActivity gallery, int position) {
		return gallery.imageAdapter.getView(position, null, gallery.mediaGridView);
	}

	private static String name(CustomGalleryActivity gallery, int position) {
		return ((TextView) item(gallery, position).findViewById(R.id.fileName)).getText().toString();
	}

	private static CustomGalleryActivity.ImageAdapter.ViewHolder holder(CustomGalleryActivity gallery, int position) {
		return (CustomGalleryActivity.ImageAdapter.ViewHolder) item(gallery, position).getTag();
	}

	private static View check(CustomGalleryActivity gallery, int position) {
		return holder(gallery, position).checkbox;
	}

	@Test
	public void mediaTypesSplitCameraFolderFromOtherPhotosAndVideos() throws Exception {
		media(new File(root, "DCIM/Camera/a.jpg"), 1);
		media(new File(root, "Pictures/b.jpg"), 2);
		media(new File(root, "DCIM/Camera/c.mp4"), 3);
		media(new File(root, "Movies/d.mp4"), 4);
		media(new File(root, "Movies/e.mp4"), 5);
		AndroidWeb act = start();
		assertEquals(1, openGallery(act, 0).imageAdapter.getCount());
		assertEquals(1, openGallery(act, 1).imageAdapter.getCount());
		CustomGalleryActivity videos = openGallery(act, 2);
		assertEquals(1, videos.imageAdapter.getCount());
		assertEquals("c.mp4", name(videos, 0));
		// MediaTestCase gives every video a duration of 3725000 ms: 3725 s is one hour, two
		// minutes and five seconds, shown as 1:02:05.
		assertEquals("1:02:05", ((TextView) item(videos, 0).findViewById(R.id.duration)).getText().toString());
		CustomGalleryActivity others = openGallery(act, 3);
		assertEquals(2, others.imageAdapter.getCount());
		// e.mp4 was indexed with modified time 5 and d.mp4 with 4, so e.mp4 sorts first.
		assertEquals("newest first", "e.mp4", name(others, 0));
	}

	@Test
	public void pagesHoldSixtyItemsAndBackStepsToThePreviousPage() throws Exception {
		// 61 photos with modified times 1 to 61 fill one page of 60 and a second page of 1; newest
		// first leaves p1, the oldest, alone on page two.
		for(int i = 1; i <= 61; i++)
			media(new File(root, "DCIM/Camera/p" + i + ".jpg"), i);
		CustomGalleryActivity gallery = openGallery(start(), 0);
		assertEquals(gallery.getString(R.string.mediaGallery), label(gallery, R.id.Title));
		View prev = gallery.findViewById(R.id.prevPageBtn), next = gallery.findViewById(R.id.nextPageBtn);
		assertEquals(60, gallery.imageAdapter.getCount());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.PageRow).getVisibility());
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());

		next.performClick();
		waitForPage();
		assertEquals(1, gallery.imageAdapter.getCount());
		assertTrue(gallery.imageAdapter.images.get(0).filePath.endsWith("/p1.jpg"));
		assertTrue(prev.isEnabled());
		assertFalse(next.isEnabled());

		// On page two, back returns to page one instead of closing the screen.
		gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForPage();
		assertEquals(60, gallery.imageAdapter.getCount());
		assertFalse(gallery.isFinishing());
	}

	@Test
	public void selectedItemsAreUploadedAndAnItemOpensInAViewer() throws Exception {
		File a = media(new File(root, "DCIM/Camera/a.jpg"), 1);
		File b = media(new File(root, "DCIM/Camera/b.jpg"), 2);
		AndroidWeb act = start();
		CustomGalleryActivity gallery = openGallery(act, 0);
		View upload = gallery.findViewById(R.id.uploadBtn), delete = gallery.findViewById(R.id.DeleteBtn);
		assertFalse(upload.isEnabled());
		// Upload and delete are enabled only while at least one item is ticked.
		check(gallery, 0).performClick();
		assertTrue(upload.isEnabled() && delete.isEnabled());
		check(gallery, 0).performClick();
		assertFalse(upload.isEnabled() || delete.isEnabled());

		holder(gallery, 1).imageview.performClick();
		Intent viewer = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(a), viewer.getData());
		assertEquals("image/*", viewer.getType());

		check(gallery, 0).performClick();
		check(gallery, 1).performClick();
		// Upload finishes the screen; its result is handed to AndroidWeb, which sends both files
		// into the server folder's root.
		upload.performClick();
		assertTrue(gallery.isFinishing());
		shadowOf(act).receiveResult(request,
				shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		waitFor("the upload", () -> new File(server.folder, "a.jpg").exists() && new File(server.folder, "b.jpg").exists());

		// Closing a new gallery finishes it without deleting anything.
		CustomGalleryActivity closing = openGallery(act, 0);
		closing.findViewById(R.id.closeBtn).performClick();
		assertTrue(closing.isFinishing());
		assertTrue(b.exists());
	}

	@Test
	public void deleteTakesFileAndIndexRowOnlyAfterConfirmation() throws Exception {
		File a = media(new File(root, "DCIM/Camera/a.jpg"), 1);
		media(new File(root, "DCIM/Camera/b.jpg"), 2);
		CustomGalleryActivity gallery = openGallery(start(), 0);
		// Position 1 is the older a.jpg, so the confirmation counts one item.
		check(gallery, 1).performClick();
		gallery.findViewById(R.id.DeleteBtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the 1 selected item(s)?", shadowOf(confirm).getMessage().toString());
		// Cancelling the dialog leaves the file in place.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(gallery.getMainLooper()).idle();
		assertTrue(a.exists());

		gallery.findViewById(R.id.DeleteBtn).performClick();
		// Confirming deletes the file in the background and reloads the grid; afterwards the
		// images index holds only b.jpg's row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the delete", () -> !a.exists() && gallery.imageAdapter.getCount() == 1);
		waitForPage();
		assertEquals(1, gallery.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
	}
}
