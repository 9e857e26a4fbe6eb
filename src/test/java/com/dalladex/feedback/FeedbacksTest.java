/*
 * Checks the crash records kept by Feedbacks in the crash table. An async add is confirmed through
 * dump and by reading the row directly. Synchronous adds show that dump keeps the newest records.
 * Lowering the maximum trims them, and clearing empties them.
 */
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
		// an async call right after construction runs on the worker's looper
		final long timestamp = 1700000000123L;
		feedbacks.addCrashInfo("async crash", timestamp, true);
		// Each dump line starts with the record's id and a space, so "1 " marks the first record
		// as written.
		waitFor(() -> feedbacks.dump().startsWith("1 "));
		// The row is read straight from the database to confirm that time and info were stored as
		// given.
		Cursor c = new FeedbackOpenHelper(app).getReadableDatabase().rawQuery(
				"SELECT time, info FROM crash WHERE _ID = ?", new String[] { "1" });
		assertTrue(c.moveToFirst());
		assertEquals(timestamp, c.getLong(0));
		assertEquals("async crash", c.getString(1));
		c.close();

		// Twelve synchronous adds give ids 2 to 13. Dump keeps the ten newest, newest first: id 13
		// is "crash 12" and the tenth line is "crash 3".
		for (int i = 1; i <= 12; i++) {
			feedbacks.addCrashInfo("crash " + i, 1000L * i, false);
		}
		String[] lines = feedbacks.dump().split("\n");
		assertEquals(10, lines.length);
		assertTrue(lines[0], lines[0].startsWith("13 ") && lines[0].endsWith(" crash 12"));
		assertTrue(lines[9], lines[9].endsWith(" crash 3"));

		// A lower maximum trims the stored records to the three newest.
		feedbacks.setMaxCrashInfo(3);
		waitFor(() -> feedbacks.dump().split("\n").length == 3);
		feedbacks.clearCrashInfo(true);
		waitFor(() -> feedbacks.dump().isEmpty());
		feedbacks.dispose();
	}
}
