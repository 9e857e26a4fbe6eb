/*
 * Drives the text-bubble editor and the plain text screen under Robolectric and checks what each
 * hands back. The bubble test opens EditActivity on one photo and reaches EditTextActivity through
 * its text button. It changes the bubble, style and colour, types through the floating input and
 * submits. It then feeds the result back to EditActivity to check the clip and the drawn preview.
 * The second test checks that AddTextActivity returns typed text on submit and no result on back,
 * using the DallaDexTest helpers start, click, tap, next and waitFor.
 */
package com.dalladex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalladex.DallaDexTest;
import com.dalladex.R;
import com.dalladex.edit.Bubbles;
import com.dalladex.service.ConvertParameters.ImageClip;
import com.dalladex.service.ConvertParameters.ImageClip.TextInfo;
import com.dalladex.view.ImageClipTextEditor;
import com.dalladex.view.ImageClipView;
import com.telretra.view.Switch;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditTextActivityTest extends DallaDexTest {

	/**
	 * Taps the editor's bubble, which opens the floating input.
	 */
	private static EditText tapBubble(EditTextActivity et) {
		ImageClipTextEditor editor = (ImageClipTextEditor) et.findViewById(R.id.text_editor);
		// The first bubble's current centre is written into center as x then y and the tap lands
		// there; the input is then searched from the window's decor view, and the asserts require
		// it to have focus and be on screen.
		float[] center = new float[2];
		editor.getTextBubbles()[0].getCurrentCenter(center);
		tap(editor, center[0], center[1]);
		EditText input = (EditText) et.getWindow().getDecorView().findViewById(R.id.input);
		assertTrue(input.hasFocus());
		assertTrue(input.isShown());
		return input;
	}

	@Test
	public void aTypedTextWithItsBubbleBoldAndColourComesBackToTheClipAndItsPreview() throws Exception {
		EditActivity edit = EditActivityTest.openEdit(photo("a.jpg", 400, 300, Color.DKGRAY, "2024-05-01"));
		click(edit, R.id.btn_text);
		Intent request = next(edit, EditTextActivity.class);
		EditTextActivity et = start(EditTextActivity.class, request);
		final ImageClipTextEditor editor = (ImageClipTextEditor) et.findViewById(R.id.text_editor);
		waitFor(() -> editor.getBitmap() != null);
		assertEquals(1, editor.getTextBubbles().length);
		// taken off the screen and put back, it shows its photo again
		ViewGroup parent = (ViewGroup) editor.getParent();
		// Removing and re-adding at the same index keeps the layout order; the second waitFor
		// requires the editor to hold a bitmap again after it is attached once more.
		int at = parent.indexOfChild(editor);
		parent.removeView(editor);
		parent.addView(editor, at);
		waitFor(() -> editor.getBitmap() != null);

		click(et, R.id.bubble3);
		assertEquals(Bubbles.BUBBLE_3, editor.getTextBubbles()[0].getBubble());
		assertTrue(et.findViewById(R.id.bubble3).isSelected());

		click(et, R.id.btn_style);
		assertEquals(View.VISIBLE, et.findViewById(R.id.styles).getVisibility());
		Switch bold = (Switch) et.findViewById(R.id.switch_bold);
		// Tapping 2 px in from the right edge of the switch must leave bold on.
		tap(bold, bold.getWidth() - 2, bold.getHeight() / 2);
		assertTrue(bold.isChecked());
		View palette = et.findViewById(R.id.palette);
		// x = 2.5/8 of the palette width is the middle of its third eighth: on an 800 px palette
		// that is 250, between 200 and 300.
		tap(palette, palette.getWidth() * 2.5f / 8, palette.getHeight() / 2); // the third colour
		assertEquals(0xFFE53935, ((ColorDrawable) ((ImageView) et.findViewById(R.id.color_sample)).getDrawable()).getColor());

		EditText input = tapBubble(et);
		// Opening the floating input must also show the soft keyboard, as the input method
		// manager's shadow reports.
		assertTrue(shadowOf(et.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
		input.setText("draft");
		// Clear empties the field while the input stays open.
		click(et.getWindow().getDecorView().findViewById(R.id.clear));
		assertEquals("", input.getText().toString());
		input.setText("你好");
		// Confirm copies the text into the bubble and removes the input from the window, so the
		// lookup below returns null; the keyboard's done action must do the same.
		click(et.getWindow().getDecorView().findViewById(R.id.confirm));
		assertEquals("你好", editor.getTextBubbles()[0].getText());
		assertNull(et.getWindow().getDecorView().findViewById(R.id.input));
		// the keyboard's done confirms too
		input = tapBubble(et);
		input.setText("你好!");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("你好!", editor.getTextBubbles()[0].getText());

		click(et, R.id.submit);
		assertEquals(Activity.RESULT_OK, shadowOf(et).getResultCode());
		Intent result = shadowOf(et).getResultIntent();
		// The text infos come back as a serializable extra read as Object[] with each element cast
		// to TextInfo; shadow is expected off because only bold was switched.
		Object[] infos = (Object[]) result.getSerializableExtra(EditTextActivity.RESULT_KEY_TEXT_INFOS);
		assertEquals(1, infos.length);
		TextInfo ti = (TextInfo) infos[0];
		assertEquals("你好!", ti.text);
		assertEquals(Bubbles.BUBBLE_3, ti.bubble);
		assertTrue(ti.bold);
		assertEquals(false, ti.shadow);
		assertEquals(0xFFE53935, ti.color);

		// EditActivity keeps it on the clip, and its preview draws the bubble
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, result);
		// After receiveResult, EditActivity's next parameters must carry an equal TextInfo array
		// on the first clip.
		assertArrayEquals(new TextInfo[] { ti }, ((ImageClip) EditActivityTest.next(edit).getClips()[0]).getTextInfos());
		final ImageClipView preview = (ImageClipView) edit.findViewById(R.id.preview);
		waitFor(() -> preview.getBitmap() != null);
		Bitmap shot = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(shot));
		// Counts pixels whose summed RGB distance from the triple below is under 12; e.g. (0xFA,
		// 0xD6, 0xE0) differs by 5 and counts, and more than 100 such pixels must appear.
		int bubblePixels = 0;
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				int p = shot.getPixel(x, y);
				if (Math.abs(Color.red(p) - 0xFF) + Math.abs(Color.green(p) - 0xD6) + Math.abs(Color.blue(p) - 0xE0) < 12) {
					bubblePixels++;
				}
			}
		}
		assertTrue(bubblePixels > 100);
	}

	@Test
	public void addTextReturnsTheTypedTextAndBackReturnsNothing() {
		// The incoming text prefills the field; a second launch with the same intent then checks
		// that back finishes with RESULT_CANCELED and no result intent.
		Intent intent = new Intent(app, AddTextActivity.class).putExtra(AddTextActivity.INTENT_KEY_TEXT, "old");
		AddTextActivity add = start(AddTextActivity.class, intent);
		EditText text = (EditText) add.findViewById(R.id.text_editor);
		assertEquals("old", text.getText().toString());
		text.setText("new");
		click(add, R.id.submit);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("new", shadowOf(add).getResultIntent().getStringExtra(AddTextActivity.RESULT_KEY_TEXT));

		add = start(AddTextActivity.class, intent);
		add.onBackPressed();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
		assertNull(shadowOf(add).getResultIntent());
	}
}
