/*
 * Builds a short video from two solid-colour photos through DallaDexExe.apply, which must return
 * 0. It then takes a snapshot at time 0 with SnapshotMaker.make. The snapshot must be byte for
 * byte the first photo, and no tmp0.jpg may be left in the snapshot's folder.
 */
package com.dalladex.edit;

import android.graphics.Color;

import com.bravatro.DallaDexExe;
import com.dalladex.DallaDexTest;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SnapshotMakerTest extends DallaDexTest {

	@Test
	public void aSnapshotOfAVideoIsItsFirstFrame() throws Exception {
		File first = photo("first.jpg", 64, 48, Color.RED, "2024-05-01");
		File second = photo("second.jpg", 64, 48, Color.BLUE, "2024-05-01");
		File video = new File(media, "video.mp4");
		// One zeroed two-element array is passed for every int-array argument of apply.
		int[] none = new int[2];
		assertEquals(0, new DallaDexExe().apply(video.getAbsolutePath(), 0,
				new String[] { first.getAbsolutePath(), second.getAbsolutePath() }, none, none, none, none, none,
				none, none, none, none, none, false, new String[0], new int[0], new int[0], null, 0, true));

		File snapshot = new File(media, "snaps/cover.jpg");
		// The snaps folder is made first, so make writes into a folder that already exists.
		snapshot.getParentFile().mkdir();
		SnapshotMaker.make(video.getAbsolutePath(), snapshot, 0, 64, 48);
		// Bytes are compared rather than pixels, so the first frame's file must come back
		// unchanged.
		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(snapshot.toPath()));
		assertFalse(new File(snapshot.getParentFile(), "tmp0.jpg").exists());
	}
}
