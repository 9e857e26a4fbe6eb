/*
 * Tests the voice recording screen end to end. EditActivity opens EditVoiceActivity, whose first
 * record press converts a voiceless preview inside a dialog; later presses record voices over that
 * preview. The test checks which presses are kept, that recreation keeps the dialog, that back
 * asks before dropping a recording, and what the submitted Voice holds. It then checks that
 * EditActivity keeps the voice and passes it to the engine.
 */
package com.dalladex.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalladex.DallaDexTest;
import com.dalladex.R;
import com.dalladex.service.ConvertParameters.Voice;
import com.dalladex.util.FileUtil;

import host.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditVoiceActivityTest extends DallaDexTest {

	/**
	 * Gives the title of the dialog fragment tagged convertDialog, or null when the fragment is
	 * absent, has no dialog or its dialog is hidden; null does not tell these cases apart.
	 */
	private static String converting(Activity a) {
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("convertDialog");
		return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null
				: ((TextView) f.getDialog().findViewById(R.id.title_dlg)).getText().toString();
	}

	private static ActivityController<EditVoiceActivity> open(Intent request) {
		ActivityController<EditVoiceActivity> c = Robolectric.buildActivity(EditVoiceActivity.class, request).setup();
		// Surfaces are created for the window's views after setup, and the test repeats this after
		// each recreate.
		Device.createSurfaces(c.get().getWindow().getDecorView());
		waitFor(() -> true);
		return c;
	}

	@Test
	public void aVoiceRecordedOverThePreviewReachesTheParametersAndTheEngine() throws Exception {
		EditActivity edit = EditActivityTest.openEdit(photo("a.jpg"), photo("b.jpg"));
		click(edit, R.id.btn_voice);
		Intent request = next(edit, EditVoiceActivity.class);
		ActivityController<EditVoiceActivity> c = open(request);
		TextView record = (TextView) c.get().findViewById(R.id.btn_record);
		assertEquals(c.get().getString(R.string.btn_record_start), record.getText().toString());

		// the first press converts a preview without voices, in the converting dialog
		touch(record, MotionEvent.ACTION_DOWN, 5, 5);
		touch(record, MotionEvent.ACTION_UP, 5, 5);
		waitFor(() -> "正在配音前视频处理".equals(converting(c.get())));
		// turned meanwhile, the dialog keeps its title
		c.recreate();
		Device.createSurfaces(c.get().getWindow().getDecorView());
		waitFor(() -> true);
		// After recreate, the fragment found by its tag must still show the same title; the button
		// then switches to the press prompt once the dialog is gone.
		assertEquals("正在配音前视频处理", converting(c.get()));
		final EditVoiceActivity voice = c.get();
		final TextView button = (TextView) voice.findViewById(R.id.btn_record);
		waitFor(() -> voice.getString(R.string.btn_record_press).equals(button.getText().toString()));
		assertEquals(null, converting(voice));

		// The volume choice is the child of vols tagged "70"; the submitted Voice later reports
		// volume 70.
		click(((ViewGroup) voice.findViewById(R.id.vols)).findViewWithTag("70"));
		// a press of 1.5 s or less is dropped
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(voice.getString(R.string.btn_record_ing), button.getText().toString());
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(voice.getString(R.string.btn_record_press), button.getText().toString());
		// a longer one two seconds into the preview is kept
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		// Both the real clock and Robolectric's SystemClock move 1600 ms, past the 1.5 s limit, so
		// the press counts as long whichever clock is read.
		Thread.sleep(1600);
		SystemClock.sleep(1600);
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		// leaving the screen while recording ends the recording
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		// Pausing and resuming with the button held ends the recording and restores the press
		// prompt.
		c.pause().resume();
		assertEquals(voice.getString(R.string.btn_record_press), button.getText().toString());

		// back with a recording asks first
		voice.onBackPressed();
		assertEquals(voice.getString(R.string.dialog_abandon_voice_data_title), text(dialog(voice), R.id.title));
		click(dialog(voice).findViewById(R.id.negative));
		assertFalse(voice.isFinishing());

		click(voice, R.id.submit);
		assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
		Intent result = shadowOf(voice).getResultIntent();
		Object[] voices = (Object[]) result.getSerializableExtra(EditVoiceActivity.RESULT_KEY_VOICES);
		// Exactly one voice comes back, the one with start 2 and volume 70.
		assertEquals(1, voices.length);
		Voice v = (Voice) voices[0];
		assertEquals(FileUtil.getVoiceDir(), v.getFile().getParentFile());
		// ISO-8859-1 maps each byte to one char, so the file's first six bytes can be compared
		// with the AMR header text.
		assertTrue(new String(Files.readAllBytes(v.getFile().toPath()), "ISO-8859-1").startsWith("#!AMR\n"));
		assertEquals(2, v.getStart());
		assertEquals(70, v.getVolume());

		// EditActivity keeps it, and the next conversion hands it to the engine
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, result);
		// opened again and submitted with no new recording, the voice stays
		click(edit, R.id.btn_voice);
		// Reopening and submitting without a new recording must not drop the stored voice, and its
		// file must still exist.
		request = next(edit, EditVoiceActivity.class);
		EditVoiceActivity again = open(request).get();
		click(again, R.id.submit);
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(again).getResultIntent());
		Voice[] kept = EditActivityTest.next(edit).getVoices();
		assertEquals(1, kept.length);
		assertTrue(kept[0].getFile().exists());
		Intent preview = new Intent(app, PreviewActivity.class)
				.putExtra(PreviewActivity.INTENT_KEY_PARAMETERS, EditActivityTest.next(edit));
		final PreviewActivity p = PreviewActivityTest.preview(preview).get();
		waitFor(() -> PreviewActivityTest.playing(p));
		Map<String, String> args = PreviewActivityTest.engineArgs(FileUtil.getTempVideoFile(false));
		// The engine log keys images, image_duration and image_pan must carry the voice file's
		// path, volume 70 and start 2, with keep_sound 1.
		assertEquals(v.getFile().getAbsolutePath(), args.get("images"));
		assertEquals("70", args.get("image_duration"));
		assertEquals("2", args.get("image_pan"));
		assertEquals("1", args.get("keep_sound"));
	}
}
