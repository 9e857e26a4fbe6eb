/*
 * Drives EditActivity under Robolectric with photos written to the media folder. openEdit starts
 * it with one clip per photo, clicks reach its buttons and the menu items it builds, and each
 * sub-screen's result is fed back through receiveResult. The ConvertParameters are read as
 * PreviewActivity would get them after Next, so every check sees what the video will be made from.
 * The tests cover clip edits, the sub-screen round trips, and the need-clip and abandon dialogs.
 */
package com.dalladex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.dalladex.DallaDexTest;
import com.dalladex.ImageInfo;
import com.dalladex.R;
import com.dalladex.edit.Bubbles;
import com.dalladex.edit.PredefinedMusic;
import com.dalladex.service.ConvertParameters;
import com.dalladex.service.ConvertParameters.Clip;
import com.dalladex.service.ConvertParameters.ImageClip;
import com.dalladex.service.ConvertParameters.ImageClip.TextInfo;
import com.dalladex.service.ConvertParameters.Music;
import com.dalladex.service.ConvertParameters.Voice;
import com.dalladex.view.ClipListView;
import com.dalladex.view.ImageClipCroper;
import com.dalladex.view.ImageClipView;
import com.telretra.cache.repository.LocalBitmapRepository.LocalBitmapKey;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditActivityTest extends DallaDexTest {

	/**
	 * Opens EditActivity as the picker's submit does, with a clip for each photo.
	 */
	public static EditActivity openEdit(File... photos) {
		// Each photo becomes an ImageClip with only its location set.
		Clip[] clips = new Clip[photos.length];
		for (int i = 0; i < photos.length; i++) {
			ImageInfo info = new ImageInfo();
			info.location = photos[i].getAbsolutePath();
			clips[i] = new ImageClip(info);
		}
		Intent intent = new Intent();
		intent.putExtra(SelectImageActivity.INTENT_KEY_CLIPS, clips);
		return start(EditActivity.class, intent.setClassName("com.dalladex", EditActivity.class.getName()));
	}

	/**
	 * Next's parameters, as PreviewActivity gets them.
	 */
	public static ConvertParameters next(EditActivity edit) {
		// Each call clicks Next again and takes the newest started intent through a parcel, so the
		// returned parameters are a copy that later edits leave unchanged.
		click(edit, R.id.next);
		return (ConvertParameters) next(edit, PreviewActivity.class)
				.getSerializableExtra(PreviewActivity.INTENT_KEY_PARAMETERS);
	}

	private static void menu(EditActivity edit, int label) {
		// The bar is main_menu's only child, as showMenu builds it; the item is found by the
		// string id stored in its tag.
		ViewGroup bar = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.main_menu)).getChildAt(0);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i).getTag().equals(label)) {
				bar.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + edit.getString(label));
	}

	private static ImageClip clip(ConvertParameters p, int i) {
		return (ImageClip) p.getClips()[i];
	}

	@Test
	public void rotateCropAndDurationReachThePreviewAndTheParametersNextHandsOn() throws Exception {
		File a = photo("a.jpg", 400, 300, Color.RED, "2024-05-01");
		File b = photo("b.jpg", 400, 300, Color.BLUE, "2024-05-02");
		EditActivity edit = openEdit(a, b);
		final ImageClipView preview = (ImageClipView) edit.findViewById(R.id.preview);
		// The bitmap arrives later, so the test waits for it before checking which photo the
		// preview shows.
		waitFor(() -> preview.getBitmap() != null);
		assertEquals(a.getAbsolutePath(), ((LocalBitmapKey) preview.getImageKey()).getLocation());

		// Rotating before the crop makes the croper open on the rotated photo.
		click(edit, R.id.btn_rotate);

		click(edit, R.id.btn_crop);
		final ImageClipCroper croper = (ImageClipCroper) edit.findViewById(R.id.croper);
		assertEquals(View.VISIBLE, croper.getVisibility());
		waitFor(() -> croper.getCroppedArea() != null);
		RectF image = new RectF();
		// Reflection fills image with the place of the photo in the croper's view, so the drag can
		// start at its corner.
		ReflectionHelpers.callInstanceMethod(croper, "getImageRect", ClassParameter.from(RectF.class, image));
		float dx = image.width() / 4, dy = image.height() / 4;
		// Starting one pixel inside makes the touch land on the crop's corner. The expected left
		// of 100 and top of 75 are a quarter of the 400 x 300 photo, within 2 pixels.
		drag(croper, image.left + 1, image.top + 1, image.left + dx, image.top + dy);
		Rect cropped = croper.getCroppedArea();
		assertEquals(100, cropped.left, 2);
		assertEquals(75, cropped.top, 2);
		// laid out smaller and back, it keeps the same part of the photo
		croper.layout(croper.getLeft(), croper.getTop(), croper.getRight(), croper.getBottom() - 60);
		assertEquals(100, croper.getCroppedArea().left, 2);
		assertEquals(75, croper.getCroppedArea().top, 2);
		croper.layout(croper.getLeft(), croper.getTop(), croper.getRight(), croper.getBottom() + 60);
		menu(edit, R.string.menu_btn_confirm);
		assertEquals(View.GONE, croper.getVisibility());

		click(edit, R.id.btn_duration);
		menu(edit, R.string.menu_btn_dur_6);
		// Picking 6 seconds and confirming must store 6000 ms on the first clip.
		menu(edit, R.string.menu_btn_confirm);

		// the preview and the clip's thumbnail show the rotated, cropped photo
		waitFor(() -> preview.getBitmap() != null);
		assertEquals(90, ((LocalBitmapKey) preview.getImageKey()).getRotation());
		assertEquals(cropped, ((LocalBitmapKey) preview.getImageKey()).getRegion());
		final ImageClipView thumb = (ImageClipView) ((ViewGroup) ((ViewGroup) ((ClipListView) edit
				.findViewById(R.id.image_list)).getChildAt(0)).getChildAt(0)).findViewById(R.id.thumbnail);
		waitFor(() -> thumb.getBitmap() != null);
		assertEquals(cropped, ((LocalBitmapKey) thumb.getImageKey()).getRegion());

		ConvertParameters p = next(edit);
		assertEquals(2, p.getClips().length);
		assertEquals(90, clip(p, 0).getRotation());
		assertEquals(cropped, clip(p, 0).getCropRect());
		assertEquals(6000, clip(p, 0).getDuration());
		assertEquals(0, clip(p, 1).getRotation());
		// The untouched second clip keeps an empty crop, rotation 0 and duration 0.
		assertTrue(clip(p, 1).getCropRect().isEmpty());
		assertEquals(0, clip(p, 1).getDuration());
		assertTrue(p.isClipsChanged());

		// duration reset stores 0, the global time
		click(edit, R.id.btn_duration);
		// Reset applies without confirm and closes the menu.
		menu(edit, R.string.menu_btn_reset);
		assertEquals(0, clip(next(edit), 0).getDuration());
	}

	/**
	 * Hands the sub-screen's result back to EditActivity, and returns the intent it was started
	 * with.
	 */
	private static Intent answer(Activity edit, Class<?> sub, int resultCode, Intent data) {
		// The request is read through a parcel, so its extras are copies of what EditActivity
		// sent.
		Intent request = next(edit, sub);
		shadowOf(edit).receiveResult(request, resultCode, data);
		return request;
	}

	@Test
	public void subScreensGetTheirExtrasAndTheirResultsAreApplied() throws Exception {
		File a = photo("a.jpg");
		File b = photo("b.jpg");
		File c = photo("c.jpg");
		EditActivity edit = openEdit(a, b);

		// text
		click(edit, R.id.btn_text);
		TextInfo ti = new TextInfo();
		ti.text = "hello";
		ti.bubble = Bubbles.BUBBLE_2;
		Intent request = answer(edit, EditTextActivity.class, Activity.RESULT_OK,
				new Intent().putExtra(EditTextActivity.RESULT_KEY_TEXT_INFOS, new TextInfo[] { ti }));
		// The text screen was handed the selected first clip.
		assertEquals(a.getAbsolutePath(),
				((ImageClip) request.getSerializableExtra(EditTextActivity.INTENT_KEY_IMAGE_CLIP)).getInfo().location);
		// a null array (no draw area) leaves the text as it was
		click(edit, R.id.btn_text);
		// No text extra is sent, so the clip must keep the text set before.
		answer(edit, EditTextActivity.class, Activity.RESULT_OK, new Intent());
		assertArrayEquals(new TextInfo[] { ti }, clip(next(edit), 0).getTextInfos());

		// add photos
		click(edit, R.id.btn_add);
		ImageInfo info = new ImageInfo();
		info.location = c.getAbsolutePath();
		// The new list puts photo c before the two old clips, which are taken from the parameters
		// after Next.
		Clip[] clips = { new ImageClip(info), clip(next(edit), 0), clip(next(edit), 1) };
		request = answer(edit, SelectImageActivity.class, Activity.RESULT_OK,
				new Intent().putExtra(SelectImageActivity.RESULT_KEY_CLIPS, clips));
		assertTrue(request.getBooleanExtra(SelectImageActivity.INTENT_KEY_NEED_RETURN, false));
		// The picker was sent the two clips from before the addition, with the first selected.
		assertEquals(2, ((Object[]) request.getSerializableExtra(SelectImageActivity.INTENT_KEY_CLIPS)).length);
		assertEquals(0, request.getIntExtra(SelectImageActivity.INTENT_KEY_SELECT_INDEX, -1));
		// The parameters now hold the three returned clips in that order.
		assertArrayEquals(clips, next(edit).getClips());

		// music
		click(edit, R.id.btn_music);
		Music music = new Music();
		music.setPredefinedMusic(PredefinedMusic.FU_WA);
		music.setVolume(70);
		request = answer(edit, SelectMusicActivity.class, Activity.RESULT_OK,
				new Intent().putExtra(SelectMusicActivity.RESULT_KEY_MUSIC, music));
		// The music screen was sent a default Music.
		assertEquals(new Music(), request.getSerializableExtra(SelectMusicActivity.INTENT_KEY_MUSIC));
		assertEquals(music, next(edit).getMusic());

		// options
		click(edit, R.id.btn_options);
		request = answer(edit, OptionsActivity.class, Activity.RESULT_OK, new Intent()
				.putExtra(OptionsActivity.RESULT_KEY_DYNAMIC_IMAGE, false)
				.putExtra(OptionsActivity.RESULT_KEY_GLOBAL_DURATION, 5000)
				.putExtra(OptionsActivity.RESULT_KEY_TRANSITION_DURATION, 2000));
		// The options screen gets the values of fresh parameters: dynamic images on, a 3000 ms
		// image time and 1000 ms transitions.
		assertTrue(request.getBooleanExtra(OptionsActivity.INTENT_KEY_DYNAMIC_IMAGE, false));
		assertEquals(3000, request.getIntExtra(OptionsActivity.INTENT_KEY_GLOBAL_DURATION, 0));
		assertEquals(1000, request.getIntExtra(OptionsActivity.INTENT_KEY_TRANSITION_DURATION, 0));
		ConvertParameters p = next(edit);
		assertFalse(p.isDynamicImage());
		assertEquals(5000, p.getImageTime());
		assertEquals(2000, p.getTransitions().getDuration());
		// Only the transition duration changed; the types stay the supported ones.
		assertArrayEquals(ConvertParameters.Transitions.SUPPORTED_TRANSITIONS, p.getTransitions().getTransitionTypes());

		// voice: always RESULT_OK; voices, then reset, then resetV
		click(edit, R.id.btn_voice);
		Voice voice = new Voice();
		voice.setFile(new File(media, "v.3gp"));
		voice.setStart(2);
		request = answer(edit, EditVoiceActivity.class, Activity.RESULT_OK, new Intent()
				.putExtra(EditVoiceActivity.RESULT_KEY_VOICES, new Voice[] { voice })
				.putExtra(EditVoiceActivity.RESULT_KEY_RESET_FLAGS, true)
				.putExtra(EditVoiceActivity.RESULT_KEY_RESET_VFLAGS, true));
		// The voice screen gets the full parameters, which hold three clips after the addition.
		assertEquals(3, ((ConvertParameters) request.getSerializableExtra(EditVoiceActivity.INTENT_KEY_PARAMETERS))
				.getClips().length);
		p = next(edit);
		assertArrayEquals(new Voice[] { voice }, p.getVoices());
		// Both reset extras were sent, so neither kind of change is reported afterwards.
		assertFalse(p.isChanged());
		assertFalse(p.isVChanged());

		// preview: a made video clears the change flags
		click(edit, R.id.btn_rotate);
		assertTrue(next(edit).isChanged());
		// The result code is RESULT_CANCELED, yet the flags still reset, because the preview
		// branch reads only the convert-done extra.
		shadowOf(edit).receiveResult(new Intent(edit, PreviewActivity.class), Activity.RESULT_CANCELED,
				new Intent().putExtra(PreviewActivity.RESULT_KEY_CONVERT_DONE, true));
		assertFalse(next(edit).isChanged());
	}

	@Test
	public void theLastClipCannotGoAndBackAsksFirst() throws Exception {
		EditActivity edit = openEdit(photo("a.jpg"));
		ClipListView strip = (ClipListView) edit.findViewById(R.id.image_list);
		// Deleting the only clip must show the need-clip dialog and leave the clip in the strip.
		strip.findViewById(R.id.delete).performClick();
		View dialog = dialog(edit);
		assertEquals(edit.getString(R.string.dialog_need_clip_title), text(dialog, R.id.title));
		assertEquals(1, strip.getClipCount());
		// OK only dismisses the need-clip dialog.
		click(dialog.findViewById(R.id.positive));
		assertNull(dialog(edit));

		// back with the crop menu open asks to abandon the changes, and closes the menu
		click(edit, R.id.btn_crop);
		// onBackPressed reaches onBack, which asks first rather than leaving.
		edit.onBackPressed();
		dialog = dialog(edit);
		assertEquals(edit.getString(R.string.dialog_abandon_changes_title), text(dialog, R.id.title));
		click(dialog.findViewById(R.id.positive));
		assertEquals(View.GONE, edit.findViewById(R.id.main_menu).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.preview).getVisibility());
		assertFalse(edit.isFinishing());

		// back asks to abandon all; cancel stays, abandon leaves
		edit.onBackPressed();
		dialog = dialog(edit);
		assertEquals(edit.getString(R.string.dialog_abandon_all_title), text(dialog, R.id.title));
		// Cancel dismisses the dialog, and the activity stays.
		click(dialog.findViewById(R.id.negative));
		assertNull(dialog(edit));
		assertFalse(edit.isFinishing());
		edit.onBackPressed();
		// Abandon finishes the activity.
		click(dialog(edit).findViewById(R.id.positive));
		assertTrue(edit.isFinishing());
		assertNotNull(edit);
	}
}
