package com.syvevan.dms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's media index (the MediaStore provider, authority "media"), which
 * Robolectric does not have. An in-memory SQLite database holds an images table (_id, _data,
 * date_modified, orientation) and a video table (the same and duration), behind
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI and MediaStore.Video.Media.EXTERNAL_CONTENT_URI.
 * Tests and the start register it with Robolectric.setupContentProvider(MediaIndexProvider.class, "media")
 * and insert a row for each picture or video file they make.
 */
public class MediaIndexProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_modified INTEGER, orientation INTEGER)");
		db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_modified INTEGER, orientation INTEGER, duration INTEGER)");
		return true;
	}

	/** content://media/external/images/media[/ID] is the images table, .../video/media the video table. */
	private static String table(Uri uri) {
		return "video".equals(uri.getPathSegments().get(1)) ? "video" : "images";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// This stub always answers null; the platform's media provider gives a MIME type for its
		// tables and rows.
		return null;
	}

	/** Opens the file of the row that content://media/external/.../media/ID names. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try(Cursor row = db.query(table(uri), new String[] { "_data" }, "_id = ?",
				new String[] { uri.getLastPathSegment() }, null, null, null)) {
			if(!row.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			// The mode is ignored here and the file always opens read-only, unlike the platform's
			// provider, which also opens for writing.
			return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/** A thumbnail request: the row's own file. */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		return new AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	/** "scan_file", which the platform calls for a file:// camera output: indexes the file and hands back its row's URI. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if(!"scan_file".equals(method))
			return null;
		File file = new File(arg);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
		ContentValues row = new ContentValues();
		row.put("_data", file.getPath());
		row.put("date_modified", file.lastModified() / 1000);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(type != null && type.startsWith("video/")
				? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
		return out;
	}
}
