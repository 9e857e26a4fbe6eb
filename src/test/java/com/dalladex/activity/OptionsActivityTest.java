/*
 * Runs OptionsActivity twice from EditActivity with two photos, once submitting and once backing
 * out. It checks the parameters EditActivity builds and then the engine arguments a preview
 * conversion uses.
 */
package com.dalladex.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.dalladex.DallaDexTest;
import com.dalladex.R;
import com.dalladex.service.ConvertParameters;
import com.dalladex.util.FileUtil;
import com.telretra.view.Switch;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OptionsActivityTest extends DallaDexTest {

	@Test
	public void submittedOptionsReachTheParametersAndBackChangesNothing() throws Exception {
		EditActivity edit = EditActivityTest.openEdit(photo("a.jpg"), photo("b.jpg"));
		// First pass: the screen opens dynamic with progress 0 and 1 (3 s, 1 s), is set to 2 and 3
		// and submitted, giving 5000 ms and 3000 ms. The second pass opens on 2 and 3 with dynamic
		// off, is moved to 5 and 0, and back must leave 5000 and 3000.
		for (boolean submit : new boolean[] { true, false }) {
			click(edit, R.id.btn_options);
			Intent request = next(edit, OptionsActivity.class);
			OptionsActivity options = start(OptionsActivity.class, request);
			Switch dynamic = (Switch) options.findViewById(R.id.switch_dynamic_image);
			SeekBar global = (SeekBar) options.findViewById(R.id.seekbar_global_duration);
			SeekBar transition = (SeekBar) options.findViewById(R.id.seekbar_transition_duration);
			// the screen opens on EditActivity's values: dynamic, 3 s, 1 s; then 5 s and 3 s
			assertEquals(submit, dynamic.isChecked());
			assertEquals(submit ? 0 : 2, global.getProgress());
			assertEquals(submit ? 1 : 3, transition.getProgress());

			// Tapped at its left edge, the switch ends off both when it was on and when it was
			// already off.
			tap(dynamic, 1, 1);
			assertFalse(dynamic.isChecked());
			global.setProgress(submit ? 2 : 5);
			transition.setProgress(submit ? 3 : 0);
			if (submit) {
				click(options, R.id.submit);
				assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
			} else {
				options.onBackPressed();
				assertEquals(Activity.RESULT_CANCELED, shadowOf(options).getResultCode());
			}
			assertTrue(options.isFinishing());
			// The activity's own result code and intent are passed on, so the canceled pass hands
			// EditActivity RESULT_CANCELED.
			shadowOf(edit).receiveResult(request, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());

			ConvertParameters p = EditActivityTest.next(edit);
			assertFalse(p.isDynamicImage());
			assertEquals(5000, p.getImageTime());
			assertEquals(3000, p.getTransitions().getDuration());
		}

		// the next conversion hands them to the engine: still photos of 5 s, transitions of 3 s
		final PreviewActivity preview = PreviewActivityTest.preview(new Intent(app, PreviewActivity.class)
				.putExtra(PreviewActivity.INTENT_KEY_PARAMETERS, EditActivityTest.next(edit))).get();
		waitFor(() -> PreviewActivityTest.playing(preview));
		Map<String, String> args = PreviewActivityTest.engineArgs(FileUtil.getTempVideoFile(false));
		// Each key holds one comma-separated entry per photo, two here.
		assertEquals("5,5", args.get("volumes"));
		assertEquals("0,0", args.get("folders"));
		assertEquals("0,3", args.get("speeds"));
		String[] codes = args.get("duration").split(",");
		assertEquals("0", codes[0]);
		assertTrue(Integer.parseInt(codes[1]) > 0 && Integer.parseInt(codes[1]) < 10000);
	}
}
