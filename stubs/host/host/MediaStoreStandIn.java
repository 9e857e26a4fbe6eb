/*
 * Stand-in for the device's media store: a ContentProvider for the "media" authority, backed by
 * SQLite tables filled from a folder of files, that runs the app's own projections, selections
 * and sort orders. Images (jpg, jpeg, png) and videos (mp4) are taken from the folder and its
 * subfolders; audio tracks (aac, wav) from its subfolders, each subfolder an album whose art is
 * the image file in it. Files scanned later (ShadowMediaScanner) are added as the media scanner
 * would. Registered by the start command and the tests (install), never by the app.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

	private static MediaStoreStandIn sInstance;

	private SQLiteDatabase mDb;

	/**
	 * Registers the provider for the "media" authority and fills it from the folder.
	 */
	public static MediaStoreStandIn install(File folder) {
		if (sInstance != null) {
			sInstance.mDb.close();
		}
		MediaStoreStandIn provider = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		sInstance = provider;
		if (folder != null) {
			provider.scanFolder(folder);
		}
		return provider;
	}

	/**
	 * Adds one file as the device's media scanner would; does nothing before install.
	 */
	public static void scanFile(String path) {
		if (sInstance != null) {
			sInstance.addFile(new File(path));
		}
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
				+ "_size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER)");
		mDb.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
				+ "_size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER)");
		mDb.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
				+ "video_id INTEGER, kind INTEGER)");
		mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, "
				+ "album_key TEXT, album_art TEXT, artist TEXT)");
		mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
				+ "_size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, "
				+ "duration INTEGER, is_music INTEGER, album_id INTEGER, album TEXT, album_key TEXT, "
				+ "artist_id INTEGER, artist TEXT, artist_key TEXT)");
		return true;
	}

	private void scanFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					scanFolder(f);
				} else {
					addFile(f);
				}
			}
		}
	}

	private static String extension(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	private static String title(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	private ContentValues fileValues(File f, String mime) {
		ContentValues v = new ContentValues();
		v.put("_data", f.getAbsolutePath());
		v.put("_size", f.length());
		v.put("mime_type", mime);
		v.put("title", title(f));
		v.put("date_modified", f.lastModified() / 1000);
		return v;
	}

	void addFile(File f) {
		String ext = extension(f);
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			insertFile("images", fileValues(f, "image/jpeg"), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else if (ext.equals("png")) {
			insertFile("images", fileValues(f, "image/png"), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else if (ext.equals("mp4")) {
			insertFile("video", fileValues(f, "video/mp4"), MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		} else if (ext.equals("aac") || ext.equals("wav")) {
			long duration = AudioDuration.of(f);
			if (duration <= 0) {
				return;
			}
			ContentValues v = fileValues(f, ext.equals("aac") ? "audio/aac" : "audio/x-wav");
			File albumDir = f.getParentFile();
			String album = albumDir.getName();
			long albumId = albumId(albumDir);
			v.put("duration", duration);
			v.put("is_music", 1);
			v.put("album_id", albumId);
			v.put("album", album);
			v.put("album_key", album.toLowerCase());
			v.put("artist_id", albumId);
			v.put("artist", album);
			v.put("artist_key", album.toLowerCase());
			insertFile("audio", v, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		}
	}

	/**
	 * A new file is added with date_added = date_modified = its last change; a rescanned one keeps
	 * its row and date_added, and takes the rest anew, as a media store does.
	 */
	private void insertFile(String table, ContentValues v, Uri uri) {
		String[] file = { v.getAsString("_data") };
		v.remove("date_added");
		if (mDb.update(table, v, "_data = ?", file) == 0) {
			v.put("date_added", v.getAsLong("date_modified"));
			mDb.insert(table, null, v);
		}
		Context context = getContext();
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null);
		}
	}

	/**
	 * The album of a folder, added on first use with the folder's image file as its art.
	 */
	private long albumId(File dir) {
		Cursor c = mDb.query("albums", new String[] { "_id" }, "album_key = ?",
				new String[] { dir.getAbsolutePath() }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		String art = null;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				String ext = extension(f);
				if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
					art = f.getAbsolutePath();
				}
			}
		}
		ContentValues v = new ContentValues();
		v.put("album", dir.getName());
		v.put("album_key", dir.getAbsolutePath());
		v.put("album_art", art);
		v.put("artist", dir.getName());
		return mDb.insert("albums", null, v);
	}

	/**
	 * content://media/external/{images,video,audio}/{media,thumbnails,albums}[/id] to a table and
	 * an optional row id.
	 */
	private static String[] tableOf(Uri uri) {
		List<String> s = uri.getPathSegments();
		if (s.size() < 3) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String table;
		// The volume segment is not looked at, so an internal URI reads the same tables as an
		// external one; the device's media store keeps the volumes apart.
		String kind = s.get(1) + "/" + s.get(2);
		if (kind.equals("images/media")) {
			table = "images";
		} else if (kind.equals("video/media")) {
			table = "video";
		} else if (kind.equals("video/thumbnails")) {
			table = "videothumbnails";
		} else if (kind.equals("audio/media")) {
			table = "audio";
		} else if (kind.equals("audio/albums")) {
			table = "albums";
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return new String[] { table, s.size() > 3 ? s.get(3) : null };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] t = tableOf(uri);
		if (t[1] != null) {
			selection = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
			String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
			args[0] = t[1];
			if (selectionArgs != null) {
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
			selectionArgs = args;
		}
		Cursor c = mDb.query(t[0], projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * A media file itself, read-only; an image decoder reads a video's first frame from it.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored and the file is always opened read-only; the device's media store
		// also opens a media file for writing on a "w" mode.
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}

	/**
	 * An image of a video, as ContentResolver.loadThumbnail asks for it: the device's media store
	 * answers with a frame of the video; here the file itself, whose first frame is a JPEG that an
	 * image decoder reads.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
			throws FileNotFoundException {
		if (mimeTypeFilter.startsWith("image/") && tableOf(uri)[0].equals("video")) {
			return new AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}
		return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI has a null type here; the device's media store answers with the MIME type of
		// the row or of the collection.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = tableOf(uri);
		long id = mDb.insert(t[0], null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = mDb.delete(tableOf(uri)[0], selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = mDb.update(tableOf(uri)[0], values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	/**
	 * Track lengths read from the files themselves: ADTS AAC frames (1024 samples each) and WAV
	 * headers; 0 for anything else.
	 */
	static class AudioDuration {
		private static final int[] RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
				16000, 12000, 11025, 8000, 7350 };

		static long of(File f) {
			try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
				byte[] h = new byte[44];
				if (in.read(h) < 7) {
					return 0;
				}
				if (h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F') {
					long byteRate = le(h, 28);
					// The sound data is taken to start at byte 44, so a WAV with other chunks
					// before its data chunk comes out longer here than a device's scanner reports.
					return byteRate <= 0 ? 0 : (f.length() - 44) * 1000 / byteRate;
				}
				long pos = 0;
				long frames = 0;
				int rate = 0;
				byte[] fh = new byte[7];
				while (pos + 7 <= f.length()) {
					in.seek(pos);
					in.readFully(fh);
					if ((fh[0] & 0xff) != 0xff || (fh[1] & 0xf0) != 0xf0) {
						break;
					}
					rate = RATES[Math.min(12, (fh[2] >> 2) & 0x0f)];
					int len = ((fh[3] & 0x03) << 11) | ((fh[4] & 0xff) << 3) | ((fh[5] & 0xe0) >> 5);
					if (len < 7) {
						break;
					}
					frames++;
					pos += len;
				}
				return rate == 0 ? 0 : frames * 1024 * 1000 / rate;
			} catch (IOException e) {
				return 0;
			}
		}

		private static long le(byte[] b, int off) {
			return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16
					| (b[off + 3] & 0xffL) << 24;
		}
	}
}
