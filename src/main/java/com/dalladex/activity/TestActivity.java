/*
 * A diagnostic screen that, on creation, queries the media store's album table and writes each row
 * to the log at warning level under the tag "DALLADEX". A second method lists audio tracks the
 * same way. Each method runs its query synchronously on the calling thread, reads the column
 * indexes once, logs one pipe-separated line per row and closes the cursor.
 */
package com.dalladex.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.dalladex.R;
import com.dalladex.DallaDexActivity;

@DallaDexActivity(flag = TopBarViewCreator.FLAG_BACK | TopBarViewCreator.FLAG_SUBMIT, layout = R.layout.activity_welcome, title = R.string.title_welcome)
public class TestActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the album listing runs; logMusic() is not called.
		this.logAlbums();
	}

	/**
	 * Uses the same filter and sort as the picker's loader, adding album and artist columns; each
	 * line puts the album fields and the artist fields in their own parenthesized groups.
	 */
	private void logMusic() {

		String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_KEY, MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_KEY };
		String selection = MediaStore.Audio.Media.DURATION + " > ? AND " + MediaStore.Audio.Media.SIZE + " > ? ";
		selection += " AND " + MediaStore.Audio.Media.IS_MUSIC + " > ?";
		String[] selectionArgs = { "0", "0", "0" };
		String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " desc";
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);

		int col_id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
		int col_title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
		int col_alb_id = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		int col_alb_key = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY);
		int col_alb = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		int col_art_id = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
		int col_art_key = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_KEY);
		int col_art = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);

		// A null cursor from query would throw at getColumnIndex.
		while (cursor.moveToNext()) {
			// getString on the numeric id columns yields their text form, so album and artist ids
			// print like the other fields.
			Log.w("DALLADEX", cursor.getLong(col_id) + "|" + cursor.getString(col_title) + "|(" + cursor.getString(col_alb_id) + "|" + cursor.getString(col_alb_key) + "|"
					+ cursor.getString(col_alb) + ")|(" + cursor.getString(col_art_id) + "|" + cursor.getString(col_art_key) + "|" + cursor.getString(col_art));
		}
		cursor.close();
	}

	/**
	 * No selection or sort order is given, so every album row is listed in the provider's default
	 * order.
	 */
	private void logAlbums() {

		String[] projection = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_KEY, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST };
		// Projection covers the album id, key, name, artwork path and artist; each becomes one
		// pipe-separated field per logged line.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, null);

		int col_id = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
		int col_key = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_KEY);
		int col_alb = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
		int col_art = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
		int col_artist = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);

		while (cursor.moveToNext()) {
			Log.w("DALLADEX", cursor.getLong(col_id) + "|" + cursor.getString(col_key) + "|" + cursor.getString(col_alb) + "|" + cursor.getString(col_art) + "|" + cursor.getString(col_artist));
		}
		cursor.close();
	}
}
