/*
 * Builds one album folder, Summer, holding a song and a cover image, then starts TestActivity. It
 * checks that the import, back and submit views are visible. It also checks that the activity logs
 * exactly one line under the tag DALLADEX for that album.
 */
package com.dalladex.activity;

import android.graphics.Color;
import android.view.View;

import com.dalladex.DallaDexTest;
import com.dalladex.R;

import host.MediaStoreStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class TestActivityTest extends DallaDexTest {

	@Test
	public void itShowsTheWelcomeLayoutAndLogsEachAlbum() throws Exception {
		File album = new File(media, "Summer");
		album.mkdirs();
		File song = new File(album, "song.aac");
		Files.copy(app.getResources().openRawResource(R.raw.fuwa), song.toPath());
		File art = photo("Summer/cover.png", 64, 64, Color.MAGENTA, "2024-05-01");
		MediaStoreStandIn.scanFile(song.getAbsolutePath());

		// The log is cleared so only lines written after this start are counted.
		ShadowLog.clear();
		TestActivity test = start(TestActivity.class);
		assertEquals(View.VISIBLE, test.findViewById(R.id.btn_import).getVisibility());
		assertEquals(View.VISIBLE, test.findViewById(R.id.back).getVisibility());
		assertEquals(View.VISIBLE, test.findViewById(R.id.submit).getVisibility());
		List<String> albums = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DALLADEX")) {
			albums.add(item.msg);
		}
		// The single line holds the album's folder path, its name and its cover path among fields
		// separated by "|".
		assertEquals(List.of("1|" + album.getAbsolutePath() + "|Summer|" + art.getAbsolutePath() + "|Summer"), albums);
	}
}
