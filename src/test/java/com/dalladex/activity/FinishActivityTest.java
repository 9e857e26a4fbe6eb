/*
 * Checks FinishActivity, which takes a finished video path, exports a copy, lists it and offers
 * opening, sharing, going back and quitting. finish starts the screen and waits for the export
 * success status. video writes a test file made of a JPEG frame followed by filler bytes, so the
 * list thumbnail can be decoded from the start of the file. The last test destroys the screen
 * mid-export and checks that the export directory is left empty.
 */
package com.dalladex.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalladex.DallaDexTest;
import com.dalladex.R;
import com.dalladex.util.FileUtil;
import com.telretra.view.CacheImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FinishActivityTest extends DallaDexTest {

	/** The share app that FinishActivity looks for. */
	private static final String SHARE_APP = "com.bravatro.weibo";

	private FinishActivity finish(File video) {
		// The video is passed by absolute path; the helper returns only once the status view shows
		// the export success text.
		Intent intent = new Intent(app, FinishActivity.class)
				.putExtra(FinishActivity.INTENT_KEY_PATH, video.getAbsolutePath());
		final FinishActivity finish = start(FinishActivity.class, intent);
		waitFor(() -> ((TextView) finish.findViewById(R.id.status)).getText().toString()
				.equals(finish.getString(R.string.text_export_success)));
		return finish;
	}

	/** A video as the engine writes it: a first frame of 80x60 (a JPEG), then more bytes. */
	private File video(String name, int length) throws Exception {
		// The file sits in the final video file's directory; write keeps only the low 8 bits of i
		// * 31, so i = 9 gives 279 and writes 23.
		File f = new File(FileUtil.getFinalVideoFile(true).getParentFile(), name);
		Bitmap frame = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
			for (int i = 0; i < length; i++) {
				out.write(i * 31);
			}
		}
		return f;
	}

	@Test
	public void aFinishedVideoIsExportedListedAndOpened() throws Exception {
		File video = video("final.mp4", 100000);
		FinishActivity finish = finish(video);
		String path = text(finish.getWindow().getDecorView(), R.id.path);
		File exported = new File(path);
		assertEquals(FileUtil.getExportDir(), exported.getParentFile());
		// The exported copy is named six digits, underscore, six digits and .mp4, and must match
		// the source byte for byte.
		assertTrue(exported.getName().matches("\\d{6}_\\d{6}\\.mp4"));
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(exported.toPath()));

		final ViewGroup list = (ViewGroup) finish.findViewById(R.id.video_list);
		waitFor(() -> list.getChildCount() == 1);
		View item = list.getChildAt(0);
		assertEquals(path, item.getTag());
		CacheImageView thumb = (CacheImageView) item.findViewById(R.id.thumb);
		// The thumbnail must decode at the 80x60 size of the JPEG frame at the start of the file.
		waitFor(() -> thumb.getBitmap() != null);
		assertEquals(80, thumb.getBitmap().getWidth());
		assertEquals(60, thumb.getBitmap().getHeight());
		click(item);
		Intent open = shadowOf(finish).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(exported), open.getData());
		assertEquals("video/*", open.getType());

		// back goes to the welcome screen, on top of the task
		finish.onBackPressed();
		Intent welcome = next(finish, WelcomeActivity.class);
		// Back must start WelcomeActivity with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// cancel asks to quit, and quitting exits the application
		click(finish, R.id.cancel);
		assertEquals(finish.getString(R.string.dialog_quit_title), text(dialog(finish), R.id.title));
		click(dialog(finish).findViewById(R.id.positive));
		next(finish, ApplicationExitActivity.class);
	}

	@Test
	public void shareUsesTheShareAppFromVersion271OrElseItsWebPage() throws Exception {
		FinishActivity finish = finish(video("final.mp4", 1000));
		String path = text(finish.getWindow().getDecorView(), R.id.path);
		// Version 0 installs nothing, while 270 and 271 install SHARE_APP with that version code
		// before the share click; 270 still gets a web page over http, and 271 gets the publish
		// action with the exported path as MediaPath.
		for (int version : new int[] { 0, 270, 271 }) {
			if (version > 0) {
				PackageInfo info = new PackageInfo();
				info.packageName = SHARE_APP;
				info.versionCode = version;
				shadowOf(finish.getPackageManager()).installPackage(info);
			}
			click(finish, R.id.share);
			Intent share = shadowOf(finish).getNextStartedActivity();
			if (version < 271) {
				assertEquals(Intent.ACTION_VIEW, share.getAction());
				assertEquals("http", share.getData().getScheme());
			} else {
				assertEquals(SHARE_APP + ".action.PUBLISH", share.getAction());
				assertEquals(path, share.getStringExtra("MediaPath"));
			}
		}
	}

	@Test
	public void anInterruptedExportLeavesNoPartFile() throws Exception {
		File big = new File(FileUtil.getFinalVideoFile(true).getParentFile(), "big.mp4");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// setLength gives the file 256 MiB (268435456 bytes) without a write loop; only create
			// is run, so the screen never reaches resume.
			f.setLength(256L * 1024 * 1024);
		}
		ActivityController<FinishActivity> c = Robolectric.buildActivity(FinishActivity.class,
				new Intent(app, FinishActivity.class).putExtra(FinishActivity.INTENT_KEY_PATH, big.getAbsolutePath()))
				.create();
		// The export thread is read from the field mThread before destroy, so the test can join it
		// afterwards and only then list the export directory; a null listing counts as no files.
		Thread export = ReflectionHelpers.getField(c.get(), "mThread");
		c.destroy();
		export.join();
		File[] left = FileUtil.getExportDir().listFiles();
		assertEquals(0, left == null ? 0 : left.length);
	}
}
