/*
 * Lets the user pick background music, either one of a fixed list of built-in tracks or an audio
 * file from the device media store, and returns the choice as a ConvertParameters.Music to the
 * caller. mMusic holds the current choice, volume included, and is saved across recreation. The
 * two grids keep a checked item and a playing item apart: a first tap on an item checks it and
 * stops any preview, and a repeat tap on the checked item starts or stops its preview. One lazily
 * created MediaPlayer is shared by both grids, reset on every stop and released in onDestroy. The
 * local media query starts only when the local tab is first shown, so checking a restored local
 * track waits for the cursor to arrive.
 */
package com.dalladex.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.telretra.cache.repository.ThumbnailRepository;
import com.telretra.util.StringUtil;
import com.telretra.view.CacheImageView;
import com.dalladex.AudioInfo;
import com.dalladex.R;
import com.dalladex.DallaDexActivity;
import com.dalladex.edit.MusicFactory;
import com.dalladex.edit.PredefinedMusic;
import com.dalladex.service.ConvertParameters;
import com.dalladex.view.PlayableGridItemView;

@DallaDexActivity(flag = TopBarViewCreator.FLAG_BACK | TopBarViewCreator.FLAG_SUBMIT, layout = R.layout.activity_select_music, title = R.string.title_select_music)
public class SelectMusicActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Keys used only in the saved-instance bundle; the incoming extras and the result use the
	 * public keys below.
	 */
	private final static String BUNDLE_KEY_SELECT_TYPE = "selectType";
	private final static String BUNDLE_KEY_MUSIC = "music";

	/**
	 * When true, submit returns a result even if neither grid has a checked item; it defaults to
	 * false when the extra is absent.
	 */
	public static final String INTENT_KEY_ALLOW_EMPTY = "allowEmpty";
	public static final String INTENT_KEY_MUSIC = "music";

	/**
	 * Result extra holding mMusic, set only together with RESULT_OK.
	 */
	public static final String RESULT_KEY_MUSIC = "music";

	/**
	 * mSelectType starts at 0, which matches neither value, so the first togglePredefined or
	 * toggleLocal call always does its full work.
	 */
	private final static int SELECT_TYPE_PREDEFINED = 1;
	private final static int SELECT_TYPE_LOCAL = 2;

	/**
	 * Id passed to showDallaDexDialog and mapped back to a listener in findDallaDexDialogListener.
	 */
	private final static int DIALOG_LISTENER_CHOOSE_MUSIC = 1;

	private AudioLoaderCallbacks mAudioLoaderCallbacks = new AudioLoaderCallbacks();
	private CursorAdapter mLocalAdaptor;
	private PredefinedMusicAdaptor mPredefinedAdaptor;
	private View mPredefinedTab;
	private View mLocalTab;
	private int mSelectType;
	private View mSelectedVolTab;
	private GridView mPredefinedGrid;
	private GridView mLocalGrid;
	private View mLocalEmptyView;
	private ViewGroup mVolumeBar;
	private MediaPlayer mPlayer;
	/**
	 * Media store id of the local track now previewing, or 0 when none; mPlayingPredefinedMusic is
	 * null when no built-in track plays. The adapters read these to draw the playing indicator.
	 */
	private long mPlayingMusicId;
	private PredefinedMusic mPlayingPredefinedMusic;
	private ConvertParameters.Music mMusic;
	/**
	 * Last tapped item in each grid, used to tell a first tap, which only checks, from a repeat
	 * tap, which toggles the preview.
	 */
	private long mCheckedMusicId;
	private PredefinedMusic mCheckedPredefinedMusic;
	/**
	 * Set in onCreate when a local track must be checked after the media cursor loads;
	 * onLoadFinished clears it after the first load.
	 */
	private boolean mNeedRestore;
	private boolean mAllowEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the intent extra, so changes made on this screen survive
		// recreation; a missing value becomes a fresh Music.
		if (savedInstanceState != null) {
			mMusic = (ConvertParameters.Music) savedInstanceState.getSerializable(BUNDLE_KEY_MUSIC);
		} else {
			mMusic = (ConvertParameters.Music) getIntent().getSerializableExtra(INTENT_KEY_MUSIC);
		}
		if (mMusic == null) {
			mMusic = new ConvertParameters.Music();
		}
		mAllowEmpty = getIntent().getBooleanExtra(INTENT_KEY_ALLOW_EMPTY, false);
		// The adapter starts with no cursor; AudioLoaderCallbacks supplies one once the local tab
		// starts the loader.
		mLocalAdaptor = new LocalAudioCursorAdaptor(this, R.layout.item_audio, null, 0);
		// The array order fixes grid positions and what getPosition returns; NONE shows no play
		// button and cannot be previewed.
		mPredefinedAdaptor = new PredefinedMusicAdaptor(this, R.layout.item_predefined, new PredefinedMusic[] { PredefinedMusic.NONE, PredefinedMusic.FU_WA, PredefinedMusic.FENG_XING_ZI,
				PredefinedMusic.GONG_TI_XI_MEN, PredefinedMusic.JIA_LE_BI, PredefinedMusic.HAI_XING, PredefinedMusic.YUNA_SHAN });
		mLocalEmptyView = findViewById(R.id.empty_local);
		mPredefinedGrid = (GridView) findViewById(R.id.grid_predefined);
		mLocalGrid = (GridView) findViewById(R.id.grid_local);
		// Single choice clears other checks within one grid only; each click listener clears the
		// other grid itself.
		mPredefinedGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		mLocalGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		mPredefinedGrid.setAdapter(mPredefinedAdaptor);
		mLocalGrid.setAdapter(mLocalAdaptor);
		mPredefinedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: tap A once and playback stops with A checked; tap A again and A plays;
				// a third tap stops it.
				mLocalGrid.clearChoices();
				mCheckedMusicId = 0;
				PredefinedMusic music = mPredefinedAdaptor.getItem(position);
				if (mCheckedPredefinedMusic == music) {
					if (music == mPlayingPredefinedMusic) {
						stopMusic();
					} else {
						playMusic(music);
					}
				} else {
					stopMusic();
				}
				mCheckedPredefinedMusic = music;
				// The tag is the item stored by getView; the instanceof test also skips a null
				// tag, which would leave mMusic unchanged.
				Object tag = view.getTag();
				if (tag instanceof PredefinedMusic) {
					mMusic.setPredefinedMusic((PredefinedMusic) tag);
					mMusic.setLocalAudio(null);
				}
			}
		});
		mLocalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The predefined choice is cleared before the null-tag check, so a tap on an
				// unbound view still unchecks the other grid.
				mPredefinedGrid.clearChoices();
				mCheckedPredefinedMusic = null;
				AudioInfo audio = (AudioInfo) view.getTag();
				if (audio == null) {
					return;
				}
				long musicId = audio.id;
				String path = audio.location;
				// Same rule as the predefined grid; playMusic returns early for an id of 0 or less
				// or an empty path.
				if (mCheckedMusicId == musicId) {
					if (musicId == mPlayingMusicId) {
						stopMusic();
					} else {
						playMusic(musicId, path);
					}
				} else {
					stopMusic();
				}
				mCheckedMusicId = musicId;
				// LOCAL marks the choice as the device track held in localAudio.
				mMusic.setPredefinedMusic(PredefinedMusic.LOCAL);
				mMusic.setLocalAudio(audio);
			}
		});
		mLocalTab = findViewById(R.id.tab_local);
		mLocalTab.setOnClickListener(this);
		mPredefinedTab = findViewById(R.id.tab_predefined);
		mPredefinedTab.setOnClickListener(this);
		// The bar starts at the volume of the restored or passed-in music.
		setupVolumeBar(mMusic.getVolume());
		int selectType;
		if (savedInstanceState == null) {
			// A device track opens the local tab, whose loader checks it once loaded.
			selectType = mMusic.getPredefinedMusic() == PredefinedMusic.LOCAL ? SELECT_TYPE_LOCAL : SELECT_TYPE_PREDEFINED;
		} else {
			// Falls back to the predefined tab when the saved bundle has no tab.
			selectType = savedInstanceState.getInt(BUNDLE_KEY_SELECT_TYPE, SELECT_TYPE_PREDEFINED);
		}
		if (selectType == SELECT_TYPE_PREDEFINED) {
			togglePredefined();
		} else if (selectType == SELECT_TYPE_LOCAL) {
			toggleLocal();
		}
		// Local items can only be checked once the media cursor has loaded, so this is deferred to
		// onLoadFinished via mNeedRestore. Predefined items are checked at once; getPosition
		// returns -1 for a value not in the list.
		if (mMusic.getPredefinedMusic() == PredefinedMusic.LOCAL) {
			if (mMusic.getLocalAudio() != null) {
				mNeedRestore = true;
			}
		} else {
			mPredefinedGrid.setItemChecked(mPredefinedAdaptor.getPosition(mMusic.getPredefinedMusic()), true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the tab and mMusic are saved; onCreate rebuilds the checked items from mMusic.
		outState.putInt(BUNDLE_KEY_SELECT_TYPE, mSelectType);
		outState.putSerializable(BUNDLE_KEY_MUSIC, mMusic);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any preview when leaving the screen; the player object is kept for reuse until
		// onDestroy releases it.
		stopMusic();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releasePlayer();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_predefined:
			togglePredefined();
			break;
		case R.id.tab_local:
			toggleLocal();
			break;
		}
	}

	@Override
	protected boolean onBack() {
		// Finishes without setResult, so the caller gets Android's default canceled result and
		// mMusic is dropped.
		finish();
		return true;
	}

	@Override
	protected void onSubmit() {
		returnResult(mAllowEmpty);
	}

	private void returnResult(boolean allowEmpty) {
		// Checks the grids rather than mMusic, so with allowEmpty false a restored local track
		// counts only after the loader has checked it.
		if(allowEmpty || mPredefinedGrid.getCheckedItemCount() > 0 || mLocalGrid.getCheckedItemCount() > 0) {
			Intent intent = new Intent();
			intent.putExtra(RESULT_KEY_MUSIC, mMusic);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// The dialog's OK button only dismisses it, leaving the user on this screen.
			showDallaDexDialog(R.string.dialog_choose_music_title, R.string.dialog_choose_music_message, R.string.btn_ok, DIALOG_BUTTON_STYLE_GREEN, 0, 0, 0, 0, DIALOG_LISTENER_CHOOSE_MUSIC);
		}
	}

	/**
	 * Each volume child's tag is a decimal string parsed as the volume; a click on the already
	 * selected child changes nothing.
	 */
	private View.OnClickListener mTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v != mSelectedVolTab) {
				if (mSelectedVolTab != null) {
					mSelectedVolTab.setSelected(false);
				}
				mSelectedVolTab = v;
				mSelectedVolTab.setSelected(true);
				mMusic.setVolume(mSelectedVolTab == null ? 50 : Integer.parseInt((String) mSelectedVolTab.getTag()));
			}
		}
	};

	/**
	 * Attaches the click listener to every tagged child, skipping untagged ones, and selects the
	 * first child whose tag equals vol. If tags were "0", "50" and "100" and vol were 50, the
	 * second child is selected; if none matches, nothing is selected. A non-numeric tag makes
	 * parseInt throw.
	 */
	private void setupVolumeBar(int vol) {
		mVolumeBar = (ViewGroup) findViewById(R.id.vols);
		int count = mVolumeBar.getChildCount();
		boolean found = false;
		for (int i = 0; i < count; i++) {
			View child = mVolumeBar.getChildAt(i);
			String tag = (String) child.getTag();
			if (tag == null) {
				continue;
			}
			child.setOnClickListener(mTabClickListener);
			// The found flag keeps the first match when two children share a tag.
			if (!found && vol == Integer.parseInt(tag)) {
				if (child != mSelectedVolTab) {
					if (mSelectedVolTab != null) {
						mSelectedVolTab.setSelected(false);
					}
					mSelectedVolTab = child;
					mSelectedVolTab.setSelected(true);
				}
				found = true;
			}
		}
	}

	/**
	 * Guarded by mSelectType so repeated tab clicks do nothing; the local empty view is detached
	 * so it cannot appear while the local grid is hidden.
	 */
	private void togglePredefined() {
		if (mSelectType != SELECT_TYPE_PREDEFINED) {
			mPredefinedTab.setSelected(true);
			mLocalTab.setSelected(false);
			mLocalGrid.setEmptyView(null);
			mPredefinedGrid.setVisibility(View.VISIBLE);
			mLocalGrid.setVisibility(View.GONE);
			mLocalEmptyView.setVisibility(View.GONE);
			mSelectType = SELECT_TYPE_PREDEFINED;
		}
	}

	private void toggleLocal() {
		if (mSelectType != SELECT_TYPE_LOCAL) {
			mLocalTab.setSelected(true);
			mPredefinedTab.setSelected(false);
			// The empty view is detached while visibility changes and attached last, so the grid
			// itself decides whether it or the empty view shows, based on whether the adapter has
			// rows.
			mLocalGrid.setEmptyView(null);
			mPredefinedGrid.setVisibility(View.GONE);
			mLocalGrid.setVisibility(View.VISIBLE);
			mLocalEmptyView.setVisibility(View.GONE);
			// Loader id 0 is created on the first call and reused after that, so returning to this
			// tab does not start a second query.
			getLoaderManager().initLoader(0, null, mAudioLoaderCallbacks);
			mLocalGrid.setEmptyView(mLocalEmptyView);
			mSelectType = SELECT_TYPE_LOCAL;
		}
	}

	/**
	 * Created on first preview; the completion listener clears the playing state so the indicator
	 * turns off when a track ends.
	 */
	private void ensurePlayer() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					onMusicStop();
				}
			});
		}
	}

	/**
	 * Skips a track that is already playing. stopMusic resets the player before setDataSource;
	 * prepare runs synchronously, and any failure is only logged, so playing state stays cleared.
	 */
	private void playMusic(long id, String path) {
		if (id <= 0 || StringUtil.isEmpty(path)) {
			return;
		}
		ensurePlayer();
		if (mPlayingMusicId != id) {
			try {
				stopMusic();
				mPlayer.setDataSource(path);
				mPlayer.prepare();
				mPlayer.start();
				onMusicStart(id, null);
			} catch (Exception e) {
				logger.error("play music error", e);
			}
		}
	}

	/**
	 * NONE and LOCAL have no built-in audio, and a resource id of 0 or less is skipped; otherwise
	 * this follows the same reset, prepare and start steps as the local overload.
	 */
	private void playMusic(PredefinedMusic predefinedMusic) {
		if (predefinedMusic == null || predefinedMusic == PredefinedMusic.NONE || predefinedMusic == PredefinedMusic.LOCAL) {
			return;
		}
		ensurePlayer();
		if (mPlayingPredefinedMusic != predefinedMusic && predefinedMusic.getResourceId() > 0) {
			AssetFileDescriptor afd = getResources().openRawResourceFd(predefinedMusic.getResourceId());
			if (afd != null) {
				try {
					stopMusic();
					mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mPlayer.prepare();
					mPlayer.start();
					onMusicStart(0, predefinedMusic);
				} catch (Exception e) {
					logger.error("play music error", e);
				}
			}
		}
	}

	/**
	 * reset puts the player back in its idle state for the next setDataSource; onMusicStop then
	 * refreshes the indicators.
	 */
	private void stopMusic() {
		if (mPlayer != null) {
			mPlayer.reset();
		}
		onMusicStop();
	}

	/**
	 * Nulling the field lets ensurePlayer build a new player if one is needed again.
	 */
	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Both callers run stopMusic first, so mPlayingMusicId is 0 on entry: a local id takes the
	 * first branch, and a built-in track, passed with id 0, takes the second. Both adapters are
	 * refreshed so old and new indicators redraw.
	 */
	private void onMusicStart(long id, PredefinedMusic predefinedMusic) {
		if (id != mPlayingMusicId) {
			mPlayingMusicId = id;
			mPlayingPredefinedMusic = null;
			mLocalAdaptor.notifyDataSetChanged();
			mPredefinedAdaptor.notifyDataSetChanged();
		} else if (predefinedMusic != mPlayingPredefinedMusic) {
			mPlayingMusicId = 0;
			mPlayingPredefinedMusic = predefinedMusic;
			mLocalAdaptor.notifyDataSetChanged();
			mPredefinedAdaptor.notifyDataSetChanged();
		}
	}

	/**
	 * Refreshes the grids only when something was marked as playing, avoiding needless redraws.
	 */
	private void onMusicStop() {
		if (mPlayingMusicId != 0 || mPlayingPredefinedMusic != null) {
			mPlayingMusicId = 0;
			mPlayingPredefinedMusic = null;
			mLocalAdaptor.notifyDataSetChanged();
			mPredefinedAdaptor.notifyDataSetChanged();
		}
	}

	@Override
	protected DialogListener findDallaDexDialogListener(int listenerId) {
		// Only the choose-music dialog has a listener; any other id gets null.
		switch (listenerId) {
		case DIALOG_LISTENER_CHOOSE_MUSIC:
			return new DialogListener() {

				@Override
				public void onPositiveClicked() {
					dismissDallaDexDialog();
				}

				@Override
				public void onNeutralClicked() {

				}

				@Override
				public void onNegativeClicked() {

				}
			};

		}
		return null;
	}

	/**
	 * Serves the fixed PredefinedMusic array; each item id is simply its position.
	 */
	private class PredefinedMusicAdaptor extends BaseAdapter {

		private PredefinedMusic[] mMusics;
		private LayoutInflater mInflater;
		private int mResource;

		public PredefinedMusicAdaptor(Context context, int resource, PredefinedMusic[] musics) {
			mResource = resource;
			mMusics = musics;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mMusics == null ? 0 : mMusics.length;
		}

		@Override
		public PredefinedMusic getItem(int position) {
			return mMusics == null ? null : mMusics[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Matches by identity and returns -1 when the value is not in the array.
		 */
		public int getPosition(PredefinedMusic music) {
			for (int i = 0; i < mMusics.length; i++) {
				if (mMusics[i] == music) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Reuses convertView, which must be a PlayableGridItemView for the cast. The playing flag
		 * is read from mPlayingPredefinedMusic on every bind, which is why notifyDataSetChanged
		 * updates the indicator, and the tag carries the item to the click listener.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView == null ? mInflater.inflate(mResource, parent, false) : convertView;
			ImageView iv = (ImageView) view.findViewById(R.id.thumb);
			iv.setImageResource(MusicFactory.getPredefinedMusicImage(getItem(position)));
			TextView tv = (TextView) view.findViewById(R.id.title);
			tv.setText(MusicFactory.getPredefinedMusicTitle(getItem(position)));
			view.findViewById(R.id.play).setVisibility(getItem(position) == PredefinedMusic.NONE ? View.INVISIBLE : View.VISIBLE);
			((PlayableGridItemView) view).setPlaying(mPlayingPredefinedMusic == getItem(position));
			view.setTag(getItem(position));
			return view;
		}
	}

	/**
	 * Binds media store rows into grid items. Column indexes are looked up on the first bind and
	 * cached, so every cursor must share the projection built in onCreateLoader; an absent column
	 * gives -1 and its field is skipped.
	 */
	private class LocalAudioCursorAdaptor extends ResourceCursorAdapter {

		private int mColumnId;
		private int mColumnTitle;
		private int mColumnAlbumId;
		private int mColumnLocation;
		private boolean mColumnsFound;

		public LocalAudioCursorAdaptor(Context context, int layout, Cursor c, int flags) {
			super(context, layout, c, flags);
		}

		private void findColumns(Cursor cur) {
			if (!mColumnsFound) {
				mColumnId = cur.getColumnIndex(MediaStore.Audio.Media._ID);
				mColumnTitle = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
				mColumnAlbumId = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
				mColumnLocation = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
				mColumnsFound = true;
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			findColumns(cursor);
			AudioInfo audio = new AudioInfo();
			// The thumbnail key is set only when the row has an album id.
			if (mColumnAlbumId >= 0 && !cursor.isNull(mColumnAlbumId)) {
				audio.albumId = cursor.getLong(mColumnAlbumId);
				CacheImageView aiv = (CacheImageView) view.findViewById(R.id.thumb);
				ThumbnailRepository.AlbumThumbnailKey key = new ThumbnailRepository.AlbumThumbnailKey(audio.albumId);
				aiv.setImageKey(key);
			}
			if (mColumnTitle >= 0 && !cursor.isNull(mColumnTitle)) {
				audio.title = cursor.getString(mColumnTitle);
				((TextView) view.findViewById(R.id.title)).setText(audio.title);
			}
			if (mColumnId >= 0 && !cursor.isNull(mColumnId)) {
				audio.id = cursor.getLong(mColumnId);
				((PlayableGridItemView) view).setPlaying(mPlayingMusicId == audio.id);
			}
			if (mColumnLocation >= 0 && !cursor.isNull(mColumnLocation)) {
				audio.location = cursor.getString(mColumnLocation);
			}
			// A new AudioInfo per bind becomes the tag the local click listener reads; a missing
			// location leaves it null, which playMusic treats as unplayable.
			view.setTag(audio);
		}
	}

	private class AudioLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Keeps only rows with a positive duration, a positive size and a positive IS_MUSIC
			// flag, each bound as the string "0", ordered by most recently modified first.
			String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA };
			String selection = MediaStore.Audio.Media.DURATION + " > ? AND " + MediaStore.Audio.Media.SIZE + " > ? ";
			selection += " AND " + MediaStore.Audio.Media.IS_MUSIC + " > ?";
			String[] selectionArgs = { "0", "0", "0" };
			String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " desc";
			return new CursorLoader(SelectMusicActivity.this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mLocalAdaptor.changeCursor(cursor);
			// The restore runs once; later reloads of the same loader leave the user's current
			// check alone.
			if (mNeedRestore) {
				if (mMusic.getPredefinedMusic() == PredefinedMusic.LOCAL && mMusic.getLocalAudio() != null) {
					restoreCheckedItem(cursor, mMusic.getLocalAudio().id);
				}
				mNeedRestore = false;
			}
		}

		/**
		 * Scans from before the first row; a match's cursor position equals its grid position
		 * because the adapter shows rows in cursor order. If the id is absent, nothing is checked.
		 */
		private void restoreCheckedItem(Cursor cursor, long audioId) {
			cursor.moveToPosition(-1);
			int columnId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			if (columnId >= 0) {
				while (cursor.moveToNext()) {
					if (cursor.getLong(columnId) == audioId) {
						mLocalGrid.setItemChecked(cursor.getPosition(), true);
						break;
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// swapCursor hands back the old cursor without closing it, so it is closed here unless
			// already closed.
			Cursor old = mLocalAdaptor.swapCursor(null);
			if (old != null && !old.isClosed()) {
				old.close();
			}
		}
	}
}
