/*
 * Tests the welcome screen. Import opens the picker with needReturn false. Both cancel and back
 * start ApplicationExitActivity as the new root of a fresh task, and that exit empties the voice,
 * record and temp folders and clears the first-activity flag.
 */
package com.dalladex.activity;

import android.content.Intent;

import com.dalladex.DallaDexTest;
import com.dalladex.R;
import com.dalladex.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WelcomeActivityTest extends DallaDexTest {

	@Test
	public void startShowsWelcomeAndImportOpensThePicker() {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		assertEquals("DallaDex", text(welcome.getWindow().getDecorView(), R.id.title));
		assertTrue(welcome.findViewById(R.id.btn_import).isShown());

		click(welcome, R.id.btn_import);
		Intent picker = next(welcome, SelectImageActivity.class);
		// The default here is true, so the check passes only if the extra was set to false.
		assertFalse(picker.getBooleanExtra(SelectImageActivity.INTENT_KEY_NEED_RETURN, true));
	}

	@Test
	public void cancelAndBackExitThroughTheExitActivityWhichEmptiesTheFolders() throws Exception {
		// Pass 0 leaves through the cancel button and pass 1 through back. Each pass starts from
		// the state the previous exit left.
		for (int i = 0; i < 2; i++) {
			// One leftover file is created in each folder that the exit is expected to empty.
			File[] left = { new File(FileUtil.getVoiceDir(), "v.3gp"), new File(FileUtil.getRecordDir(), "r.3gp"),
					FileUtil.newTempFile("t.jpg", false, true) };
			for (File f : left) {
				f.createNewFile();
			}
			WelcomeActivity welcome = start(WelcomeActivity.class);
			// Starting WelcomeActivity sets the app's first-activity flag, and the exit is
			// expected to clear it again.
			assertTrue(app.isFirstActivityCreated());
			if (i == 0) {
				click(welcome, R.id.cancel);
			} else {
				welcome.onBackPressed();
			}
			Intent exit = next(welcome, ApplicationExitActivity.class);
			// Other flags are masked off, so only NEW_TASK and CLEAR_TASK both being set is
			// checked.
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
					exit.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

			// Creating the exit activity alone already makes it finish. By the time it is
			// destroyed, the files are gone and the flag is clear.
			ActivityController<ApplicationExitActivity> c = Robolectric.buildActivity(ApplicationExitActivity.class, exit).create();
			assertTrue(c.get().isFinishing());
			c.destroy();
			for (File f : left) {
				assertFalse(f + " is left", f.exists());
			}
			assertFalse(app.isFirstActivityCreated());
		}
	}
}
