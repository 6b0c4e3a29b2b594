package com.syvevan.dms;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The document server and the media index stand-ins, with picture and video files to index. */
public abstract class MediaTestCase extends AppTestCase {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected DocumentServer server;
	protected final File root = Environment.getExternalStorageDirectory();
	/**
	 * Static, so the PNG is encoded once and reused. Every media file holds these bytes, including
	 * the .mp4 ones.
	 */
	private static byte[] picture;

	@Before
	public void startServerAndIndex() throws Exception {
		server = new DocumentServer(temp.newFolder("server"));
		serverURL = server.url("offline/main.htm");
		// Registered under the authority "media", which MediaStore's content URIs use, so inserts
		// and queries on them reach MediaIndexProvider.
		Robolectric.setupContentProvider(MediaIndexProvider.class, "media");
		if(picture == null) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			picture = png.toByteArray();
		}
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Makes a picture (or, named .mp4, a video) and inserts its row into the media index, as the phone's scanner would. */
	protected static File media(File file, long modified) throws Exception {
		boolean video = file.getName().endsWith(".mp4");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), picture);
		ContentValues row = new ContentValues();
		row.put("_data", file.getPath());
		// date_modified is the sort key the gallery uses for newest first.
		row.put("date_modified", modified);
		if(video)
			row.put("duration", 3725000);
		RuntimeEnvironment.getApplication().getContentResolver().insert(video
				? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

	/** Waits for a gallery screen's load, which shows a progress dialog until its page is ready. */
	protected static void waitForPage() throws Exception {
		// Relies on the screen's progress dialog being the latest dialog shown.
		waitFor("the screen's page", () -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
