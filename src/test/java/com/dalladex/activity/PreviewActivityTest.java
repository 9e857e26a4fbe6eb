/*
 * Tests PreviewActivity's conversion and playback under Robolectric with the Device and
 * ServiceHost helpers. edited builds an EditActivity session with a rotated, cropped photo, a text
 * bubble and a bundled track, and preview launches the screen and creates its surfaces. The tests
 * watch the loading indicator, read the engine's argument log with engineArgs, and split the
 * output video into JPEG frames with frames to check pixels. Others cover cancelling with back,
 * leaving while the conversion service runs, and the engine's percentage after coming back.
 * preview, indicator, playing and engineArgs are package-visible for the other activity tests.
 */
package com.dalladex.activity;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalladex.DallaDexTest;
import com.dalladex.R;
import com.dalladex.edit.Bubbles;
import com.dalladex.edit.PredefinedMusic;
import com.dalladex.fragment.ControlBarPlayerFragment;
import com.dalladex.service.ConvertParameters;
import com.dalladex.service.ConvertParameters.ImageClip.TextInfo;
import com.dalladex.service.ConvertParameters.Music;
import com.dalladex.service.ConvertService;
import com.dalladex.util.FileUtil;
import com.dalladex.view.ClipListView;
import com.dalladex.view.ImageClipCroper;

import host.Device;
import host.ServiceHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreviewActivityTest extends DallaDexTest {

	/**
	 * A 4000x3000 photo, black on the left half and white on the right.
	 */
	private File halves(String name) throws Exception {
		// The black half covers x 0 to 2000 and the white half 2000 to 4000, so the edge is the
		// vertical middle line; PNG is lossless, so the edge stays exact.
		Bitmap b = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		c.drawRect(0, 0, 2000, 3000, p);
		p.setColor(Color.WHITE);
		c.drawRect(2000, 0, 4000, 3000, p);
		File f = new File(media, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/**
	 * EditActivity with the halves photo rotated and cropped to its middle fifth, and a grey photo
	 * carrying a text bubble, with a bundled track.
	 */
	private EditActivity edited() throws Exception {
		EditActivity edit = EditActivityTest.openEdit(halves("a.png"), photo("b.jpg", 400, 300, Color.GRAY, "2024-05-01"));
		click(edit, R.id.btn_rotate);
		click(edit, R.id.btn_crop);
		final ImageClipCroper croper = (ImageClipCroper) edit.findViewById(R.id.croper);
		waitFor(() -> croper.getCroppedArea() != null);
		RectF r = new RectF();
		// getImageRect is called through ReflectionHelpers to fill r with the rectangle the image
		// occupies in the croper.
		ReflectionHelpers.callInstanceMethod(croper, "getImageRect", ClassParameter.from(RectF.class, r));
		// The drags move the top-left corner to 40% and the bottom-right corner to 60% of that
		// rectangle, leaving the middle 20% of each side, which straddles the black and white
		// edge.
		drag(croper, r.left + 1, r.top + 1, r.left + r.width() * 0.4f, r.top + r.height() * 0.4f);
		drag(croper, r.right - 1, r.bottom - 1, r.left + r.width() * 0.6f, r.top + r.height() * 0.6f);
		ViewGroup menu = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.main_menu)).getChildAt(0);
		// The second child of the first menu group is the confirm button.
		click(menu.getChildAt(1)); // confirm

		((ClipListView) edit.findViewById(R.id.image_list)).setSelectedIndex(1);
		// The second photo is selected so the text result attaches to it; the TextInfo is built
		// here and fed back with receiveResult.
		click(edit, R.id.btn_text);
		TextInfo ti = new TextInfo();
		ti.text = "Hi";
		ti.bubble = Bubbles.BUBBLE_1;
		ti.center = new float[] { 200, 150 };
		ti.handler = new float[] { 320, 260 };
		shadowOf(edit).receiveResult(next(edit, EditTextActivity.class), Activity.RESULT_OK,
				new Intent().putExtra(EditTextActivity.RESULT_KEY_TEXT_INFOS, new TextInfo[] { ti }));

		click(edit, R.id.btn_music);
		Music music = new Music();
		// The music result is built the same way, as a Music set to PredefinedMusic.JIA_LE_BI.
		music.setPredefinedMusic(PredefinedMusic.JIA_LE_BI);
		shadowOf(edit).receiveResult(next(edit, SelectMusicActivity.class), Activity.RESULT_OK,
				new Intent().putExtra(SelectMusicActivity.RESULT_KEY_MUSIC, music));
		return edit;
	}

	static ActivityController<PreviewActivity> preview(Intent intent) {
		ActivityController<PreviewActivity> c = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
		// The tests repeat surface creation after every recreate or resume.
		Device.createSurfaces(c.get().getWindow().getDecorView());
		waitFor(() -> true);
		return c;
	}

	static String indicator(Activity a) {
		TextView t = (TextView) a.findViewById(R.id.text_loading);
		// An empty string means the loading text is hidden, not only that it is blank.
		return t.isShown() ? t.getText().toString() : "";
	}

	/**
	 * The engine's arguments, from the log the engine stand-in writes beside its output.
	 */
	static Map<String, String> engineArgs(File out) throws Exception {
		Map<String, String> args = new HashMap<String, String>();
		// Reads out's path plus ".log" line by line and splits each line at its first '='. A value
		// may hold more '=', a line without one throws, and a repeated key keeps its last value.
		for (String line : Files.readAllLines(new File(out.getPath() + ".log").toPath())) {
			args.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
		return args;
	}

	/**
	 * The JPEG images the video is made of, in order.
	 */
	static List<Bitmap> frames(File video) throws Exception {
		byte[] b = Files.readAllBytes(video.toPath());
		List<Bitmap> frames = new ArrayList<Bitmap>();
		int start = 0;
		// Splits at each JPEG end marker FF D9 directly followed by a start marker FF D8. With
		// frames of 1000 and 800 bytes, i = 999 decodes bytes 0..999, start moves to 1000, and the
		// tail 1000..1799 is decoded after the loop.
		for (int i = 2; i + 2 < b.length; i++) {
			if ((b[i] & 0xff) == 0xd9 && (b[i - 1] & 0xff) == 0xff && (b[i + 1] & 0xff) == 0xff && (b[i + 2] & 0xff) == 0xd8) {
				frames.add(BitmapFactory.decodeByteArray(b, start, i + 1 - start));
				start = i + 1;
			}
		}
		frames.add(BitmapFactory.decodeByteArray(b, start, b.length - start));
		return frames;
	}

	/**
	 * Summed RGB distance under 40: (20, 10, 5) is near black at 35, while mid grey (128, 128,
	 * 128) is near neither black nor white.
	 */
	private static boolean near(int pixel, int color) {
		return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
				+ Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
	}

	@Test
	public void editedPhotosConvertIntoTheVideoThatPlaysAndGoesToFinish() throws Exception {
		EditActivity edit = edited();
		ConvertParameters params = EditActivityTest.next(edit);
		Intent request = new Intent(app, PreviewActivity.class).putExtra(PreviewActivity.INTENT_KEY_PARAMETERS, params);
		ActivityController<PreviewActivity> c = preview(request);
		final PreviewActivity preview = c.get();
		// The indicator first shows the converting prefix and then hides once the final video
		// exists; the temp file must be gone by then.
		waitFor(() -> indicator(preview).startsWith(preview.getString(R.string.text_converting)));
		final File video = FileUtil.getFinalVideoFile(false);
		waitFor(() -> video.exists() && indicator(preview).isEmpty());
		assertFalse(FileUtil.getTempVideoFile(false).exists());

		// the engine's input: the two photos rendered at 640x480
		List<Bitmap> frames = frames(video);
		assertEquals(2, frames.size());
		Bitmap turned = frames.get(0);
		assertEquals(640, turned.getWidth());
		assertEquals(480, turned.getHeight());
		// the crop of the black|white edge, turned a quarter: black above, white below, still sharp
		assertTrue(near(turned.getPixel(320, 100), Color.BLACK));
		assertTrue(near(turned.getPixel(320, 380), Color.WHITE));
		int blurred = 0;
		for (int y = 100; y < 380; y++) {
			int p = turned.getPixel(320, y);
			if (!near(p, Color.BLACK) && !near(p, Color.WHITE)) {
				blurred++;
			}
		}
		assertTrue("edge spread over " + blurred + " rows", blurred <= 2);
		Bitmap text = frames.get(1);
		int bubble = 0;
		// Sampling every second pixel each way gives 320 x 240 = 76800 samples, and over 1000 must
		// be near the colour counted as bubble.
		for (int y = 0; y < 480; y += 2) {
			for (int x = 0; x < 640; x += 2) {
				if (near(text.getPixel(x, y), 0xFFFFF3B0)) {
					bubble++;
				}
			}
		}
		assertTrue(bubble > 1000);

		// the timeline handed to the engine: dynamic photos of 3 s, transitions of 1 s, the music
		Map<String, String> args = engineArgs(FileUtil.getTempVideoFile(false));
		// Two photos give two comma-separated entries per key; the 10000 code and the dynamic
		// values differ from the still-photo run in OptionsActivityTest.
		assertEquals("3,3", args.get("folders"));
		assertEquals("0,0", args.get("volumes"));
		assertEquals("0,1", args.get("speeds"));
		String[] codes = args.get("duration").split(",");
		assertEquals("10000", codes[0]);
		assertTrue(Integer.parseInt(codes[1]) > 10000);
		File track = new File(args.get("target"));
		// The bundled track is copied to the music directory as jiale.aac, byte for byte the raw
		// resource.
		assertEquals(new File(FileUtil.getMusicDir(), "jiale.aac"), track);
		try (InputStream in = app.getResources().openRawResource(R.raw.jiale)) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(track.toPath()));
		}
		assertEquals("50", args.get("quality"));
		assertEquals("1", args.get("keep_sound"));

		// the video plays; submit goes to FinishActivity and tells EditActivity it is made
		waitFor(() -> playing(preview));
		// stopped while a slow seek is under way, it plays again from the play button
		ControlBarPlayerFragment player = (ControlBarPlayerFragment) preview.getFragmentManager().findFragmentById(R.id.frame);
		// The MediaPlayer is reached by reflection through getPlayer and mMediaPlayer; a 60 s seek
		// delay keeps the 1000 ms seek pending when stop is clicked, and the indicator must stay
		// hidden.
		Object media = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(player, "getPlayer"), "mMediaPlayer");
		shadowOf((android.media.MediaPlayer) media).setSeekDelay(60000);
		player.seekTo(1000);
		click(preview, R.id.button_stop);
		waitFor(() -> true);
		assertEquals("", indicator(preview));
		click(preview, R.id.button_play);
		waitFor(() -> playing(preview));
		click(preview, R.id.submit);
		Intent finish = next(preview, FinishActivity.class);
		assertEquals(video.getAbsolutePath(), finish.getStringExtra(FinishActivity.INTENT_KEY_PATH));
		// Submit starts FinishActivity with the final video's path and sets
		// RESULT_KEY_CONVERT_DONE true; this result is fed back to EditActivity before the repeat
		// run.
		assertTrue(shadowOf(preview).getResultIntent().getBooleanExtra(PreviewActivity.RESULT_KEY_CONVERT_DONE, false));
		shadowOf(edit).receiveResult(request, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

		// unchanged parameters play the same video at once
		long made = video.lastModified();
		// With the same parameters the second preview shows no indicator and the video's
		// modification time is unchanged, so the video was not written again.
		final PreviewActivity again = preview(new Intent(app, PreviewActivity.class)
				.putExtra(PreviewActivity.INTENT_KEY_PARAMETERS, EditActivityTest.next(edit))).get();
		waitFor(() -> true);
		assertEquals("", indicator(again));
		assertEquals(made, video.lastModified());
	}

	@Test
	public void backWhileConvertingCancelsAndLeavesNoVideo() throws Exception {
		EditActivity edit = EditActivityTest.openEdit(photo("a.jpg"), photo("b.jpg"));
		final PreviewActivity preview = preview(new Intent(app, PreviewActivity.class)
				.putExtra(PreviewActivity.INTENT_KEY_PARAMETERS, EditActivityTest.next(edit))).get();
		waitFor(() -> indicator(preview).startsWith(preview.getString(R.string.text_converting)));
		preview.onBackPressed();
		assertEquals(preview.getString(R.string.text_converting_canceled), indicator(preview));
		waitFor(() -> preview.isFinishing());
		// With true as the default, this assert passes only if the extra is present and false;
		// neither video file may remain.
		assertFalse(shadowOf(preview).getResultIntent().getBooleanExtra(PreviewActivity.RESULT_KEY_CONVERT_DONE, true));
		assertFalse(FileUtil.getTempVideoFile(false).exists());
		assertFalse(FileUtil.getFinalVideoFile(false).exists());
	}

	@Test
	public void aConversionThatEndsUnboundKeepsItsResult() throws Exception {
		File[] photos = new File[6];
		for (int i = 0; i < photos.length; i++) {
			photos[i] = photo(i + ".jpg");
		}
		EditActivity edit = EditActivityTest.openEdit(photos);
		Intent request = new Intent(app, PreviewActivity.class)
				.putExtra(PreviewActivity.INTENT_KEY_PARAMETERS, EditActivityTest.next(edit));
		ActivityController<PreviewActivity> c = preview(request);
		waitFor(() -> indicator(c.get()).startsWith(c.get().getString(R.string.text_converting)));

		// turned while the photos are rendered: one player
		c.recreate();
		// Recreating during rendering must leave exactly one SurfaceView under the player frame.
		Device.createSurfaces(c.get().getWindow().getDecorView());
		waitFor(() -> true);
		assertEquals(1, countSurfaces(c.get().findViewById(R.id.frame)));

		// left while converting: the service finishes in the foreground, with its notification
		c.pause().stop();
		final ServiceHost host = Device.service(ConvertService.class);
		// The wait ends when the service is gone or when its foreground notification text ends in
		// 100%; assertNotNull then requires the second case.
		waitFor(() -> host.service() == null || notification(host).endsWith("100%"));
		assertNotNull(host.service());

		// coming back finds the video made, without converting again
		c.start().resume();
		Device.createSurfaces(c.get().getWindow().getDecorView());
		final PreviewActivity back = c.get();
		waitFor(() -> true);
		assertEquals("", indicator(back));
		// One frame per photo shows the video covers all six.
		assertEquals(6, frames(FileUtil.getFinalVideoFile(false)).size());
		waitFor(() -> playing(back));
		// After 1.5 s of playing, the indicator must still be hidden, so no second conversion
		// started.
		Thread.sleep(1500);
		waitFor(() -> true);
		assertEquals("", indicator(back));
	}

	@Test
	public void comingBackWhileTheEngineRunsShowsItsProgress() throws Exception {
		File[] photos = new File[10];
		for (int i = 0; i < photos.length; i++) {
			photos[i] = photo(i + ".jpg");
		}
		ActivityController<PreviewActivity> c = preview(new Intent(app, PreviewActivity.class)
				.putExtra(PreviewActivity.INTENT_KEY_PARAMETERS, EditActivityTest.next(EditActivityTest.openEdit(photos))));
		final PreviewActivity preview = c.get();
		waitFor(() -> indicator(preview).startsWith(preview.getString(R.string.text_converting)));
		// left while the photos are rendered, back once the engine has started
		c.pause().stop();
		final File log = new File(FileUtil.getTempVideoFile(false).getPath() + ".log");
		// The log is written beside the temp video, so its existence marks the engine as started.
		waitFor(() -> log.exists());
		c.start().resume();
		String prefix = preview.getString(R.string.text_converting);
		// [1-9][0-9]? accepts 1 to 99 percent, so neither 0 nor 100 matches.
		waitFor(() -> indicator(preview).matches(prefix + "[1-9][0-9]?" + preview.getString(R.string.tail_percent)));
	}

	private static String notification(ServiceHost host) {
		Notification n = ((ShadowService) Shadow.extract(host.service())).getLastForegroundNotification();
		// Text of the last foreground notification, or an empty string when there is none.
		return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/**
	 * The player shows its pause button while it plays.
	 */
	static boolean playing(Activity a) {
		ImageView button = (ImageView) a.findViewById(R.id.button_play);
		// The shadow records the resource id the play button's drawable came from, and
		// button_pause means playing.
		return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.button_pause;
	}

	private static int countSurfaces(View v) {
		// A SurfaceView counts as one, groups sum their children, and any other view counts zero.
		if (v instanceof SurfaceView) {
			return 1;
		}
		int n = 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				n += countSurfaces(((ViewGroup) v).getChildAt(i));
			}
		}
		return n;
	}
}
