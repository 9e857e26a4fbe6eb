package com.dalladex;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import host.Device;
import host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the real activities inside the real application, on a media store filled from a folder
 * that each test fills itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class DallaDexTest {

	/**
	 * A new folder for each test, so that photos never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected DallaDexApplication app;
	protected File media;

	@Before
	public void setUpDevice() throws IOException {
		app = (DallaDexApplication) RuntimeEnvironment.getApplication();
		media = tmp.newFolder("media");
		// Device gets the media folder before any activity starts.
		Device.setUp(media);
	}

	/**
	 * Writes a JPEG photo of one colour, dated "yyyy-MM-dd", and lets the media store scan it.
	 */
	protected File photo(String name, int w, int h, int color, String date) throws Exception {
		File f = new File(media, name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The name chooses the format: PNG for ".png", otherwise JPEG at quality 95.
			b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		}
		// The date becomes the file's last-modified time, parsed in the default time zone.
		f.setLastModified(new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime());
		// Scanned so that the media store lists the photo.
		MediaStoreStandIn.scanFile(f.getAbsolutePath());
		return f;
	}

	protected File photo(String name) throws Exception {
		// A 400 x 300 red photo, which the crop test's numbers are based on.
		return photo(name, 400, 300, Color.RED, "2024-05-01");
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * The next activity the given one started, checked to be of the given class, as the started
	 * activity gets it: through a parcel, so that its extras are copies.
	 */
	protected static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// A parcel round trip gives copies of the extras, so later edits in the sending activity
		// cannot show through.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	protected static void waitFor(BooleanSupplier condition) {
		// Each wait gives up after 15 seconds.
		Device.waitFor(condition, 15000);
	}

	protected static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	protected static void click(View v) {
		v.performClick();
		// A true condition lets pending main-thread work run before the next step.
		waitFor(() -> true);
	}

	/**
	 * One touch event at (x, y) in the view, then the main looper runs.
	 */
	protected static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		waitFor(() -> true);
	}

	protected static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * A finger put down at (x0, y0), moved in two steps to (x1, y1) and lifted there.
	 */
	protected static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// Halfway point, so the move arrives in two steps as a real drag would.
		touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The dialog the activity shows, or null.
	 */
	protected static View dialog(Activity a) {
		waitFor(() -> true);
		// The tag under which the activity adds its dialog fragment.
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("dalladexDialog");
		// null unless the dialog exists and is showing.
		return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null
				: f.getDialog().findViewById(R.id.message).getRootView();
	}
}
