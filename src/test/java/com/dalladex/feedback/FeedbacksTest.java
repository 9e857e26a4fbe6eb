package com.dalladex.feedback;

import android.database.Cursor;

import com.dalladex.DallaDexTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FeedbacksTest extends DallaDexTest {

	@Test
	public void crashRecordsAreStoredTrimmedToTheNewestClearedAndDumped() throws Exception {
		final Feedbacks feedbacks = new Feedbacks(app);
		for (int i = 1; i <= 12; i++) {
			feedbacks.addCrashInfo("crash " + i, 1000L * i, false);
		}
		String[] lines = feedbacks.dump().split("\n");
		assertEquals(10, lines.length);
		assertTrue(lines[0], lines[0].startsWith("12 ") && lines[0].endsWith(" crash 12"));
		assertTrue(lines[9], lines[9].endsWith(" crash 3"));

		// the async calls run on the worker's looper and end in the same rows
		final long timestamp = 1700000000123L;
		waitFor(() -> {
			try {
				feedbacks.addCrashInfo("async crash", timestamp, true);
				return true;
			} catch (NullPointerException workerNotReady) {
				return false;
			}
		});
		waitFor(() -> feedbacks.dump().startsWith("13 "));
		Cursor c = new FeedbackOpenHelper(app).getReadableDatabase().rawQuery(
				"SELECT time, info FROM crash WHERE _ID = ?", new String[] { "13" });
		assertTrue(c.moveToFirst());
		assertEquals(timestamp, c.getLong(0));
		assertEquals("async crash", c.getString(1));
		c.close();

		feedbacks.setMaxCrashInfo(3);
		waitFor(() -> feedbacks.dump().split("\n").length == 3);
		feedbacks.clearCrashInfo(true);
		waitFor(() -> feedbacks.dump().isEmpty());
		feedbacks.dispose();
	}
}
