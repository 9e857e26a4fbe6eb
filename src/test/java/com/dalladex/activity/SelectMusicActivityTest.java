/*
 * Tests for the music picker reached from EditActivity. choose clicks the music button and starts
 * the SelectMusicActivity that EditActivity requested. It runs a MusicScript on that screen and
 * presses submit. If the screen finished, choose passes its result back to EditActivity and
 * returns the Music read through EditActivityTest.next. A null return means submit left the screen
 * open.
 */
package com.dalladex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalladex.AudioInfo;
import com.dalladex.DallaDexTest;
import com.dalladex.R;
import com.dalladex.edit.PredefinedMusic;
import com.dalladex.service.ConvertParameters.Music;
import com.dalladex.view.PlayableGridItemView;
import com.telretra.view.CacheImageView;

import host.MediaStoreStandIn;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectMusicActivityTest extends DallaDexTest {

	private static void tapItem(final GridView grid, int position) {
		waitFor(() -> grid.getChildCount() > 0);
		// The item id comes from the adapter, as a real click would supply. Position is used both
		// as the child index and as the adapter position.
		grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
		waitFor(() -> true);
	}

	private static boolean playing(GridView grid, int position) {
		// getChildAt counts visible children, so this matches an adapter position only while the
		// grid's first item is on screen.
		return ((PlayableGridItemView) grid.getChildAt(position)).isPlaying();
	}

	private static View volumeTab(Activity music, String volume) {
		// Volume tabs are found by a tag equal to the volume as text, such as "70".
		return ((ViewGroup) music.findViewById(R.id.vols)).findViewWithTag(volume);
	}

	/**
	 * Opens the music screen from EditActivity, and hands its result back.
	 */
	private static Music choose(EditActivity edit, MusicScript script) {
		click(edit, R.id.btn_music);
		Intent request = next(edit, SelectMusicActivity.class);
		SelectMusicActivity music = start(SelectMusicActivity.class, request);
		script.run(music);
		click(music, R.id.submit);
		// Submit can leave the screen open, for example when it shows a dialog; choose then
		// returns null.
		if (!music.isFinishing()) {
			return null;
		}
		assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
		// receiveResult delivers the picker's result to EditActivity as if that activity had come
		// back.
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(music).getResultIntent());
		return EditActivityTest.next(edit).getMusic();
	}

	private interface MusicScript {
		void run(SelectMusicActivity music);
	}

	@Test
	public void aBundledTrackPlaysAndComesBackWithItsVolume() throws Exception {
		EditActivity edit = EditActivityTest.openEdit(photo("a.jpg"));
		Music chosen = choose(edit, music -> {
			GridView grid = (GridView) music.findViewById(R.id.grid_predefined);
			// The grid has seven entries. Position 0 is checked while no music has been chosen.
			assertEquals(7, grid.getAdapter().getCount());
			assertTrue(grid.isItemChecked(0)); // no music yet
			// The first tap on a track checks it, the second plays it and the third stops it.
			tapItem(grid, 1); // checks the first track
			assertTrue(grid.isItemChecked(1));
			assertFalse(playing(grid, 1));
			tapItem(grid, 1); // plays it
			assertTrue(playing(grid, 1));
			tapItem(grid, 1); // stops it
			assertFalse(playing(grid, 1));
			click(volumeTab(music, "70"));
			assertTrue(volumeTab(music, "70").isSelected());
		});
		// Position 1 maps to FU_WA, and the 70 tab sets the volume. A bundled track carries no
		// local audio.
		assertEquals(PredefinedMusic.FU_WA, chosen.getPredefinedMusic());
		assertEquals(70, chosen.getVolume());
		assertNull(chosen.getLocalAudio());
	}

	@Test
	public void aDeviceTrackComesBackAsLocalAndAMissingOneAsksToChoose() throws Exception {
		File album = new File(media, "Summer");
		album.mkdirs();
		File song = new File(album, "song.aac");
		try (InputStream in = app.getResources().openRawResource(R.raw.gongti)) {
			Files.copy(in, song.toPath());
		}
		photo("Summer/cover.png", 64, 64, Color.MAGENTA, "2024-05-01");
		MediaStoreStandIn.scanFile(song.getAbsolutePath());
		EditActivity edit = EditActivityTest.openEdit(photo("a.jpg"));

		Music chosen = choose(edit, music -> {
			click(music, R.id.tab_local);
			GridView grid = (GridView) music.findViewById(R.id.grid_local);
			// The local grid fills after the tab opens, so the test waits for its single track.
			waitFor(() -> grid.getAdapter().getCount() == 1);
			final CacheImageView art = (CacheImageView) grid.getChildAt(0).findViewById(R.id.thumb);
			waitFor(() -> art.getBitmap() != null);
			// As in the bundled grid, the first tap checks the track and the second plays it.
			tapItem(grid, 0);
			tapItem(grid, 0);
			assertTrue(playing(grid, 0));
			click(volumeTab(music, "30"));
		});
		assertEquals(PredefinedMusic.LOCAL, chosen.getPredefinedMusic());
		assertEquals(song.getAbsolutePath(), chosen.getLocalAudio().location);
		// The title is the file name without its extension.
		assertEquals("song", chosen.getLocalAudio().title);
		assertEquals(30, chosen.getVolume());

		// opened again on that choice, it shows its volume and gives it back as it is
		assertEquals(chosen, choose(edit, music -> assertTrue(volumeTab(music, "30").isSelected())));

		// a track no longer on the device leaves nothing checked: submit asks to choose
		Music gone = new Music();
		gone.setPredefinedMusic(PredefinedMusic.LOCAL);
		AudioInfo info = new AudioInfo();
		// The id 999 and the path /gone.aac match no scanned track, so nothing in the local grid
		// is checked.
		info.id = 999;
		info.location = "/gone.aac";
		gone.setLocalAudio(info);
		SelectMusicActivity music = start(SelectMusicActivity.class,
				new Intent(app, SelectMusicActivity.class).putExtra(SelectMusicActivity.INTENT_KEY_MUSIC, gone));
		// The test waits for the one real track so the grid is filled before submit.
		waitFor(() -> ((GridView) music.findViewById(R.id.grid_local)).getAdapter().getCount() == 1);
		click(music, R.id.submit);
		// The screen stays open, and a dialog asks for a choice.
		assertFalse(music.isFinishing());
		assertEquals(music.getString(R.string.dialog_choose_music_title), text(dialog(music), R.id.title));
	}
}
