/*
 * Robolectric tests for the image picker. Each test makes photos through the base class's photo
 * helper and opens the picker with openPicker. It then taps, long-presses or drags cells and
 * checks the list, the clip strip and its counter. Finally it checks the clips passed to
 * EditActivity or returned as a result. rows turns the adapter's views into strings, so the month
 * grouping can be compared as one list. drag and dragAndDrop build drag events and hand them
 * straight to the strip's drag listener.
 */
package com.dalladex.activity;

import android.content.ClipData;
import android.content.Intent;
import android.view.DragEvent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalladex.DallaDexTest;
import com.dalladex.ImageInfo;
import com.dalladex.R;
import com.dalladex.service.ConvertParameters.ImageClip;
import com.dalladex.view.ClipListView;
import com.dalladex.view.ImageRow;
import com.telretra.view.CacheImageView;

import host.MediaStoreStandIn;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SelectImageActivityTest extends DallaDexTest {

	/**
	 * needReturn chooses where submit goes: with false the tests see EditActivity started, and
	 * with true they read the clips from the picker's own result intent.
	 */
	private SelectImageActivity openPicker(boolean needReturn) {
		Intent intent = new Intent(app, SelectImageActivity.class);
		intent.putExtra(SelectImageActivity.INTENT_KEY_NEED_RETURN, needReturn);
		final SelectImageActivity picker = start(SelectImageActivity.class, intent);
		final ListView list = (ListView) picker.findViewById(R.id.list);
		// Returns only once the adapter has at least one row, so callers never read an empty list.
		waitFor(() -> list.getAdapter().getCount() > 0);
		return picker;
	}

	/**
	 * What each list row shows: a month header, or the image paths of a row.
	 */
	private static List<String> rows(SelectImageActivity picker) {
		ListView list = (ListView) picker.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a new view for each position, whether or
			// not that row is on screen.
			View v = adapter.getView(i, null, list);
			// A TextView is a month header, and any other view is cast to ImageRow, so a third row
			// type would throw ClassCastException here.
			if (v instanceof TextView) {
				rows.add(((TextView) v).getText().toString());
			} else {
				StringBuilder sb = new StringBuilder();
				for (int c = 0; c < ((ImageRow) v).getChildCount(); c++) {
					View cell = ((ImageRow) v).getChildAt(c);
					// A visible cell counts as "x" and a hidden one as "-", so a row with two
					// photos in three cells reads "xx-".
					sb.append(cell.getVisibility() == View.VISIBLE ? "x" : "-");
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	@Test
	public void photosOfTwoMonthsAreListedNewestFirstUnderTwoHeaders() throws Exception {
		photo("a.jpg", 720, 540, Color.RED, "2024-04-03");
		photo("b.png", 400, 300, Color.GREEN, "2024-05-07");
		photo("c.jpg", 400, 300, Color.BLUE, "2024-05-20");
		photo("d.jpg", 400, 300, Color.YELLOW, "2024-04-10");
		photo("e.jpg", 400, 300, Color.CYAN, "2024-05-21");
		photo("f.jpg", 400, 300, Color.CYAN, "2024-05-22");
		photo("g.jpg", 400, 300, Color.CYAN, "2024-05-23");
		// a photo edited in June after it was added in April stays in April
		File edited = photo("h.jpg", 400, 300, Color.BLACK, "2024-04-01");
		// The file gets a June modification time and is rescanned, but the expected rows keep it
		// in April, so grouping does not follow this later time.
		edited.setLastModified(new SimpleDateFormat("yyyy-MM-dd").parse("2024-06-02").getTime());
		MediaStoreStandIn.scanFile(edited.getAbsolutePath());

		SelectImageActivity picker = openPicker(false);
		// May holds b, c, e, f and g, which is five photos, so its rows read "xxx" then "xx-".
		// April holds a, d and h, three photos, giving one full "xxx" row. May comes first as the
		// newer month.
		assertEquals(List.of("2024年05月", "xxx", "xx-", "2024年04月", "xxx"), rows(picker));

		// the thumbnails are decoded to cover their cells
		ListView list = (ListView) picker.findViewById(R.id.list);
		// Child 4 is April's only row, after the May header, two May rows and the April header.
		// Its cell 1 is the photo checked here.
		final CacheImageView large = (CacheImageView) ((ImageRow) list.getChildAt(4)).getChildAt(1).findViewById(R.id.image);
		waitFor(() -> large.getBitmap() != null);
		// The decoded bitmap must be at least as tall as the view that shows it.
		assertTrue(large.getBitmap().getHeight() >= large.getHeight());
	}

	@Test
	public void tappedPhotosFillTheStripAndTheCounterAndGoToEditInOrder() throws Exception {
		File a = photo("a.jpg", 400, 300, Color.RED, "2024-05-01");
		File b = photo("b.jpg", 400, 300, Color.GREEN, "2024-05-02");
		File c = photo("c.jpg", 400, 300, Color.BLUE, "2024-05-03");
		SelectImageActivity picker = openPicker(false);
		ListView list = (ListView) picker.findViewById(R.id.list);
		// Child 1 is the first row under the single May header, with cells newest first: c, b, a.
		ImageRow row = (ImageRow) list.getChildAt(1);
		row.getChildAt(2).performClick(); // a (oldest)
		row.getChildAt(0).performClick(); // c
		ClipListView strip = (ClipListView) picker.findViewById(R.id.image_list);
		// Selecting index 0, which holds a, makes the next tap insert after it. The taps a, c, b
		// therefore end as a, b, c.
		strip.setSelectedIndex(0);
		row.getChildAt(1).performClick(); // b, after the selected a
		// The counter shows the number chosen over the limit of 15.
		assertEquals("已选3/15", text(picker.getWindow().getDecorView(), R.id.clip_counter));
		// Below the limit the counter has this colour; the full-strip test checks a different one.
		assertEquals(0xff246e02, ((TextView) picker.findViewById(R.id.clip_counter)).getCurrentTextColor());

		click(picker, R.id.submit);
		Intent edit = next(picker, EditActivity.class);
		// The clips arrive as an Object[] of ImageClip, in strip order.
		Object[] clips = (Object[]) edit.getSerializableExtra(SelectImageActivity.INTENT_KEY_CLIPS);
		assertEquals(3, clips.length);
		assertEquals(a.getAbsolutePath(), ((ImageClip) clips[0]).getInfo().location);
		assertEquals(b.getAbsolutePath(), ((ImageClip) clips[1]).getInfo().location);
		assertEquals(c.getAbsolutePath(), ((ImageClip) clips[2]).getInfo().location);
	}

	@Test
	public void emptySubmitAsksForAPhotoAndTheStripStopsAtFifteen() throws Exception {
		photo("a.jpg");
		// needReturn is true, so the last submit in this test yields a result instead of opening
		// EditActivity.
		SelectImageActivity picker = openPicker(true);
		// With nothing in the strip, submit opens a dialog instead of leaving.
		click(picker, R.id.submit);
		View dialog = dialog(picker);
		assertNotNull(dialog);
		assertEquals(picker.getString(R.string.dialog_choose_video_or_image_title), text(dialog, R.id.title));
		// The positive button dismisses the dialog, so dialog(picker) then returns null.
		click(dialog.findViewById(R.id.positive));
		assertEquals(null, dialog(picker));

		ListView list = (ListView) picker.findViewById(R.id.list);
		View cell = ((ImageRow) list.getChildAt(1)).getChildAt(0);
		// Tapping the same cell 16 times adds that photo again on each tap until the strip is
		// full. The sixteenth tap is refused with a toast that names the limit.
		for (int i = 0; i < 16; i++) {
			cell.performClick();
		}
		ClipListView strip = (ClipListView) picker.findViewById(R.id.image_list);
		assertEquals(15, strip.getClipCount());
		assertEquals("已选15/15", text(picker.getWindow().getDecorView(), R.id.clip_counter));
		// At 15 of 15 the counter switches to another colour.
		assertEquals(0xffbf0404, ((TextView) picker.findViewById(R.id.clip_counter)).getCurrentTextColor());
		assertEquals(picker.getString(R.string.toast_too_many_image, 15),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// a clip's delete button removes it; submit returns the strip
		strip.findViewById(R.id.delete).performClick();
		// One delete leaves 14 clips. Submit then returns them under RESULT_KEY_CLIPS.
		click(picker, R.id.submit);
		Object[] clips = (Object[]) org.robolectric.Shadows.shadowOf(picker).getResultIntent()
				.getSerializableExtra(SelectImageActivity.RESULT_KEY_CLIPS);
		assertEquals(14, clips.length);
	}

	/**
	 * Delivers a drag event to the strip's drag listener, at a point in the strip.
	 */
	private static void drag(ClipListView strip, int action, float x, ClipData data) {
		// getListenerInfo is a hidden View method, called by reflection. Its mOnDragListener field
		// holds the listener set on the strip, so the event reaches that listener directly.
		Object info = ReflectionHelpers.callInstanceMethod(View.class, strip, "getListenerInfo");
		View.OnDragListener l = ReflectionHelpers.getField(info, "mOnDragListener");
		// Y is always the strip's mid-height, so only the x position changes along a path.
		l.onDrag(strip, DragEventBuilder.newBuilder().setAction(action).setX(x).setY(strip.getHeight() / 2f)
				.setClipDescription(data.getDescription()).setClipData(data).build());
		waitFor(() -> true);
	}

	/**
	 * path lists x positions and must not be empty. A negative entry means leaving the strip, and
	 * the entry after it is where the drag re-enters, so a negative last entry would throw
	 * ArrayIndexOutOfBoundsException. For 10, -1, 10 the events are: STARTED and ENTERED at 10,
	 * LOCATION at 10, EXITED, a one-second idle, ENTERED at 10, LOCATION at 10, then DROP and
	 * ENDED at 10.
	 */
	private static void dragAndDrop(ClipListView strip, ClipData data, float... path) {
		drag(strip, DragEvent.ACTION_DRAG_STARTED, path[0], data);
		drag(strip, DragEvent.ACTION_DRAG_ENTERED, path[0], data);
		for (int i = 0; i < path.length; i++) {
			if (path[i] < 0) {
				drag(strip, DragEvent.ACTION_DRAG_EXITED, 0, data);
				// time for the item's move animation to end, as a finger takes
				org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
				drag(strip, DragEvent.ACTION_DRAG_ENTERED, path[i + 1], data);
			} else {
				drag(strip, DragEvent.ACTION_DRAG_LOCATION, path[i], data);
			}
		}
		drag(strip, DragEvent.ACTION_DROP, path[path.length - 1], data);
		drag(strip, DragEvent.ACTION_DRAG_ENDED, path[path.length - 1], data);
	}

	@Test
	public void photosDragIntoTheStripAndClipsDragBackInWithTheirThumbnails() throws Exception {
		File a = photo("a.jpg");
		SelectImageActivity picker = openPicker(false);
		ListView list = (ListView) picker.findViewById(R.id.list);
		ClipListView strip = (ClipListView) picker.findViewById(R.id.image_list);

		// long-press a photo and drop it on the empty strip
		assertTrue(((ImageRow) list.getChildAt(1)).getChildAt(0).performLongClick());
		ImageInfo info = new ImageInfo();
		info.location = a.getAbsolutePath();
		// The drop carries clip data built here from an ImageClip that has only its location set.
		// It lands at x=40 on the empty strip.
		dragAndDrop(strip, ClipListView.assembleClipData(new ImageClip(info)), 40);
		assertEquals(1, strip.getClipCount());
		assertEquals("已选1/15", text(picker.getWindow().getDecorView(), R.id.clip_counter));

		// a tapped clip dragged out of the strip and back in keeps its thumbnail
		((ImageRow) list.getChildAt(1)).getChildAt(0).performClick();
		waitFor(() -> true);
		// The strip's first child is a ViewGroup, and its child 1 is the item for the tapped clip.
		View item = ((ViewGroup) strip.getChildAt(0)).getChildAt(1);
		final CacheImageView thumb = (CacheImageView) item.findViewById(R.id.thumbnail);
		waitFor(() -> thumb.getBitmap() != null);
		item.performLongClick();
		// The item is dragged out of the strip and back in. The count stays 2, so the clip moved
		// rather than being copied.
		dragAndDrop(strip, ClipListView.assembleClipData((ImageClip) item.getTag()), 10, -1, 10);
		assertEquals(2, strip.getClipCount());
		assertEquals(View.VISIBLE, item.getVisibility());
		waitFor(() -> thumb.getBitmap() != null);
	}
}
