/*
 * Edits the photos and the video settings before conversion. The clip strip, the preview and the
 * croper all work on the selected ImageClip. Clip edits are written into the ConvertParameters
 * through syncClips, so the sub-screens and Next get the current clips. Crop and duration edits go
 * through a bottom menu built by showMenu; mMenu records which menu is open, and closeMenu undoes
 * it before other actions. Text, added photos, music, voice and options are edited in
 * sub-activities, and onActivityResult applies their results by request code. The parameters are
 * saved in the instance state and restored in onCreate.
 */
package com.dalladex.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalladex.R;
import com.dalladex.DallaDexActivity;
import com.dalladex.service.ConvertParameters;
import com.dalladex.service.ConvertParameters.Clip;
import com.dalladex.service.ConvertParameters.ImageClip;
import com.dalladex.service.ConvertParameters.ImageClip.TextInfo;
import com.dalladex.service.ConvertParameters.Music;
import com.dalladex.service.ConvertParameters.Transitions;
import com.dalladex.service.ConvertParameters.Voice;
import com.dalladex.view.ClipListView;
import com.dalladex.view.CustomCropAreaDrawer;
import com.dalladex.view.ImageClipCroper;
import com.dalladex.view.ImageClipView;

import java.util.Arrays;

/**
 * The hub where the picked photos are edited: the clip strip, the preview of the selected photo,
 * its crop, rotation, duration and text, and the music, voice and options of the whole video.
 */
@DallaDexActivity(layout = R.layout.activity_edit, title = R.string.title_edit, flag = TopBarViewCreator.FLAG_BACK | TopBarViewCreator.FLAG_NEXT)
public class EditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Bundle key under which onSaveInstanceState stores the whole ConvertParameters and onCreate
	 * reads them back.
	 */
	private static final String SAVE_KEY_PARAMETERS = "p";

	private static final int MAX_CLIP_COUNT = 15;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to know which
	 * sub-screen answered.
	 */
	private static final int REQUEST_TEXT = 1;
	private static final int REQUEST_ADD = 2;
	private static final int REQUEST_MUSIC = 3;
	private static final int REQUEST_VOICE = 4;
	private static final int REQUEST_OPTIONS = 5;
	private static final int REQUEST_PREVIEW = 6;

	/**
	 * Ids passed to showDallaDexDialog and given back to findDallaDexDialogListener, which uses
	 * them to choose what the positive button does.
	 */
	private static final int DIALOG_LISTENER_NEED_CLIP = 1;
	private static final int DIALOG_LISTENER_ABANDON_ALL = 2;
	private static final int DIALOG_LISTENER_ABANDON_CHANGES = 3;

	/**
	 * Which bottom menu is open. onBack and closeMenu test it, and MENU_CROP also means the croper
	 * is shown in place of the preview.
	 */
	private static final int MENU_NONE = 0;
	private static final int MENU_CROP = 1;
	private static final int MENU_DURATION = 2;

	/**
	 * Labels of the menu items; each string id also becomes its item's tag, which
	 * mMenuClickListener compares against.
	 */
	private static final int[] CROP_MENU = { R.string.menu_btn_reset, R.string.menu_btn_confirm };
	/**
	 * The first six entries must stay in order from 3 to 8 seconds, because the click listener
	 * maps index i to i + 3 seconds; reset and confirm follow them.
	 */
	private static final int[] DURATION_MENU = { R.string.menu_btn_dur_3, R.string.menu_btn_dur_4,
			R.string.menu_btn_dur_5, R.string.menu_btn_dur_6, R.string.menu_btn_dur_7,
			R.string.menu_btn_dur_8, R.string.menu_btn_reset, R.string.menu_btn_confirm };

	/**
	 * The video being built; it is replaced by the saved copy on restore and is what Next and the
	 * voice screen are handed.
	 */
	private ConvertParameters mParameters;
	private ClipListView mClipList;
	private ImageClipView mPreview;
	private ImageClipCroper mCroper;
	private ViewGroup mMainMenu;
	/**
	 * The clip shown in the preview and changed by the menus; it stays null until the strip
	 * reports a selection, which is why the crop, rotate, duration and text buttons check it.
	 */
	private ImageClip mSelectedClip;
	private int mMenu = MENU_NONE;
	/**
	 * The duration in seconds picked in the duration menu, applied on confirm; 0 while none.
	 */
	private int mPendingDuration;
	/**
	 * The duration item currently marked selected, kept so that picking another one can unmark it.
	 */
	private View mPendingDurationItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreview = (ImageClipView) findViewById(R.id.preview);
		mCroper = (ImageClipCroper) findViewById(R.id.croper);
		mCroper.setCropAreaDrawer(new CustomCropAreaDrawer(this));
		mMainMenu = (ViewGroup) findViewById(R.id.main_menu);
		// Each of these buttons routes to onClick, which switches on the view id.
		int[] buttons = { R.id.btn_crop, R.id.btn_rotate, R.id.btn_duration, R.id.btn_text,
				R.id.btn_add, R.id.btn_music, R.id.btn_voice, R.id.btn_options };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}

		mClipList = (ClipListView) findViewById(R.id.image_list);
		// A minimum of one makes deleting the last clip report onMinimumReached.
		mClipList.setLimitation(1, MAX_CLIP_COUNT);
		mClipList.setItemLayout(R.layout.item_clip_2);
		mClipList.setClipNumberListener(mClipNumberListener);
		// Selecting another clip closes any open menu first, so a crop or duration in progress is
		// dropped rather than applied to the newly selected clip.
		mClipList.setOnClipSelectedListener(new ClipListView.OnClipSelectedListener() {
			@Override
			public void onClipSelected(Clip clip) {
				closeMenu();
				mSelectedClip = (ImageClip) clip;
				mPreview.setImageClip(mSelectedClip);
			}
		});

		if (savedInstanceState != null) {
			// The strip restores its own clips and selection later in the restore pass.
			mParameters = (ConvertParameters) savedInstanceState.getSerializable(SAVE_KEY_PARAMETERS);
		} else {
			mParameters = new ConvertParameters();
			// With no extra, toClips gives an empty array, so the strip starts empty rather than
			// failing on null.
			Clip[] clips = toClips((Object[]) getIntent().getSerializableExtra(SelectImageActivity.INTENT_KEY_CLIPS));
			mClipList.setClips(clips);
			mClipList.setSelectedIndex(0);
			// Later changes reach the parameters only through syncClips, which reads the strip's
			// clips again.
			mParameters.setClips(clips);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Syncs first so the saved parameters hold the strip's current clips and not those of the
		// last sync.
		syncClips();
		outState.putSerializable(SAVE_KEY_PARAMETERS, mParameters);
	}

	/**
	 * Serialized arrays come back as Object[], so the clips are copied into a Clip[].
	 */
	private static Clip[] toClips(Object[] objs) {
		// Example: a serialized Clip[] of two clips that comes back as Object[] becomes a Clip[]
		// with the same two elements. A null extra gives an empty array, so callers can take its
		// length. An element that is not a Clip makes copyOf throw ArrayStoreException.
		return objs == null ? new Clip[0] : Arrays.copyOf(objs, objs.length, Clip[].class);
	}

	private void syncClips() {
		// Copies the strip's clips into the parameters; it runs before the parameters are handed
		// on or saved.
		mParameters.setClips(mClipList.getClips());
	}

	/**
	 * Shows an edit of the selected clip in the preview and in its thumbnail, and hands it to the
	 * parameters.
	 */
	private void onClipEdited() {
		// Setting null first makes the next call a change from null to the clip rather than a
		// repeat of the same object, so the edited clip is loaded anew.
		mPreview.setImageClip(null);
		mPreview.setImageClip(mSelectedClip);
		// Lets the strip redraw this clip's thumbnail with the edit.
		mClipList.notifyClipChanged(mSelectedClip);
		syncClips();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_crop:
			if (mSelectedClip != null) {
				// The same null-then-clip step makes the croper start from the clip's current
				// rotation and crop.
				mCroper.setImageClip(null);
				mCroper.setImageClip(mSelectedClip);
				mCroper.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the preview's place in the layout while the
				// croper covers it.
				mPreview.setVisibility(View.INVISIBLE);
				showMenu(MENU_CROP, CROP_MENU);
			}
			break;
		case R.id.btn_rotate:
			if (mSelectedClip != null) {
				closeMenu();
				// Example: 270 + 90 = 360, and % 360 gives 0, so repeated taps cycle 0, 90, 180,
				// 270.
				mSelectedClip.setRotation((mSelectedClip.getRotation() + 90) % 360);
				onClipEdited();
			}
			break;
		case R.id.btn_duration:
			if (mSelectedClip != null) {
				showMenu(MENU_DURATION, DURATION_MENU);
			}
			break;
		case R.id.btn_text:
			if (mSelectedClip != null) {
				closeMenu();
				Intent intent = new Intent(this, EditTextActivity.class);
				// Only the text infos come back in the result, and they are set on this same
				// selected clip object.
				intent.putExtra(EditTextActivity.INTENT_KEY_IMAGE_CLIP, mSelectedClip);
				startActivityForResult(intent, REQUEST_TEXT);
			}
			break;
		case R.id.btn_add: {
			closeMenu();
			Intent intent = new Intent(this, SelectImageActivity.class);
			intent.putExtra(SelectImageActivity.INTENT_KEY_NEED_RETURN, true);
			// The picker gets the strip's current clips and selection and returns a complete new
			// list, which replaces the strip in onActivityResult.
			intent.putExtra(SelectImageActivity.INTENT_KEY_CLIPS, mClipList.getClips());
			intent.putExtra(SelectImageActivity.INTENT_KEY_SELECT_INDEX, mClipList.getSelectedIndex());
			startActivityForResult(intent, REQUEST_ADD);
			break;
		}
		case R.id.btn_music: {
			closeMenu();
			Intent intent = new Intent(this, SelectMusicActivity.class);
			intent.putExtra(SelectMusicActivity.INTENT_KEY_MUSIC, mParameters.getMusic());
			startActivityForResult(intent, REQUEST_MUSIC);
			break;
		}
		case R.id.btn_voice:
			closeMenu();
			// The voice screen is handed the whole parameters, so they must hold at least one clip
			// first.
			if (checkClips()) {
				Intent intent = new Intent(this, EditVoiceActivity.class);
				intent.putExtra(EditVoiceActivity.INTENT_KEY_PARAMETERS, mParameters);
				startActivityForResult(intent, REQUEST_VOICE);
			}
			break;
		case R.id.btn_options: {
			closeMenu();
			Intent intent = new Intent(this, OptionsActivity.class);
			// The options screen gets the current values; its result replaces them, and the
			// transition types are kept.
			intent.putExtra(OptionsActivity.INTENT_KEY_DYNAMIC_IMAGE, mParameters.isDynamicImage());
			intent.putExtra(OptionsActivity.INTENT_KEY_GLOBAL_DURATION, mParameters.getImageTime());
			intent.putExtra(OptionsActivity.INTENT_KEY_TRANSITION_DURATION, mParameters.getTransitions().getDuration());
			startActivityForResult(intent, REQUEST_OPTIONS);
			break;
		}
		}
	}

	/**
	 * Syncs the clips into the parameters; with no clip it shows the need-clip dialog instead.
	 */
	private boolean checkClips() {
		syncClips();
		if (!mParameters.hasClip()) {
			promptNeedClip();
			return false;
		}
		return true;
	}

	@Override
	protected void onNext() {
		// Closing first drops an unconfirmed crop or duration before the parameters are sent.
		closeMenu();
		if (checkClips()) {
			Intent intent = new Intent(this, PreviewActivity.class);
			intent.putExtra(PreviewActivity.INTENT_KEY_PARAMETERS, mParameters);
			startActivityForResult(intent, REQUEST_PREVIEW);
		}
	}

	@Override
	protected boolean onBack() {
		// With a menu open, Back only offers to drop that menu's pending edit; otherwise it offers
		// to abandon the whole video and finish.
		if (mMenu != MENU_NONE) {
			showDallaDexDialog(R.string.dialog_abandon_changes_title, R.string.dialog_abandon_changes_message,
					R.string.btn_abandon, DIALOG_BUTTON_STYLE_RED, 0, 0, R.string.btn_cancel, DIALOG_BUTTON_STYLE_GREEN,
					DIALOG_LISTENER_ABANDON_CHANGES);
		} else {
			showDallaDexDialog(R.string.dialog_abandon_all_title, R.string.dialog_abandon_all_message,
					R.string.btn_abandon, DIALOG_BUTTON_STYLE_RED, 0, 0, R.string.btn_cancel, DIALOG_BUTTON_STYLE_GREEN,
					DIALOG_LISTENER_ABANDON_ALL);
		}
		return true;
	}

	private void promptNeedClip() {
		// Its positive button only dismisses, since findDallaDexDialogListener has no branch for
		// DIALOG_LISTENER_NEED_CLIP.
		showDallaDexDialog(R.string.dialog_need_clip_title, R.string.dialog_need_clip_message,
				R.string.btn_ok, DIALOG_BUTTON_STYLE_GREEN, 0, 0, 0, 0, DIALOG_LISTENER_NEED_CLIP);
	}

	/**
	 * Fills main_menu with one menu_bar_item per label; the label's string id is the item's tag.
	 */
	private void showMenu(int menu, int[] labels) {
		mMenu = menu;
		// Each opening forgets a duration picked earlier, so confirming without a new pick leaves
		// the clip's duration as it was.
		mPendingDuration = 0;
		mPendingDurationItem = null;
		mMainMenu.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated against main_menu for its layout params but not attached; it is added by hand
		// once its items are in.
		ViewGroup bar = (ViewGroup) inflater.inflate(R.layout.menu_bar, mMainMenu, false);
		for (int label : labels) {
			TextView item = (TextView) inflater.inflate(R.layout.menu_bar_item, bar, false);
			item.setText(label);
			// setTag boxes the id into an Integer; the click listener and the tests read the label
			// back from the tag.
			item.setTag(label);
			item.setOnClickListener(mMenuClickListener);
			bar.addView(item);
		}
		mMainMenu.addView(bar);
		mMainMenu.setVisibility(View.VISIBLE);
	}

	private void closeMenu() {
		// Only the crop menu swaps the croper in for the preview, so only it needs undoing;
		// clearing the croper's clip drops its pending area.
		if (mMenu == MENU_CROP) {
			mCroper.setVisibility(View.GONE);
			mCroper.setImageClip(null);
			mPreview.setVisibility(View.VISIBLE);
		}
		mMenu = MENU_NONE;
		mMainMenu.removeAllViews();
		mMainMenu.setVisibility(View.GONE);
	}

	private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the label's string id, set in showMenu.
			int label = (Integer) v.getTag();
			ImageClip clip = mSelectedClip;
			// Reset applies at once and closes the menu: null removes the crop, and 0 leaves the
			// clip with no duration of its own.
			if (label == R.string.menu_btn_reset) {
				if (mMenu == MENU_CROP) {
					clip.setCropRect(null);
				} else {
					clip.setDuration(0);
				}
			} else if (label == R.string.menu_btn_confirm) {
				if (mMenu == MENU_CROP) {
					// A null area from the croper leaves the old crop in place, but the menu still
					// closes.
					Rect r = mCroper.getCroppedArea();
					if (r != null) {
						clip.setCropRect(r);
					}
				} else if (mPendingDuration > 0) {
					// Confirm without a picked duration applies nothing. Example: picking 6
					// seconds sets mPendingDuration to 6, and confirm stores 6 * 1000 = 6000 ms.
					clip.setDuration(mPendingDuration * 1000);
				}
			} else {
				// a duration item: 3..8 seconds in the order of DURATION_MENU
				for (int i = 0; i < 6; i++) {
					if (DURATION_MENU[i] == label) {
						mPendingDuration = i + 3;
					}
				}
				if (mPendingDurationItem != null) {
					mPendingDurationItem.setSelected(false);
				}
				// A duration pick only marks the item and returns early, so the menu stays open
				// until confirm or reset.
				mPendingDurationItem = v;
				v.setSelected(true);
				return;
			}
			closeMenu();
			onClipEdited();
		}
	};

	/**
	 * Clips added to or deleted from the strip go straight into the parameters.
	 */
	private ClipListView.ClipNumberListener mClipNumberListener = new ClipListView.ClipNumberListener() {
		@Override
		public void onNumberChanged() {
			syncClips();
		}

		@Override
		public void onMinimumReached(int min) {
			// Deleting below the minimum of one shows the need-clip dialog.
			promptNeedClip();
		}

		@Override
		public void onMaximumReached(int max) {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch needs the result's extras, so a result without data is ignored, even one
		// with RESULT_OK.
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_TEXT:
			// A null array means the image had no draw area, not that the text was removed.
			if (resultCode == RESULT_OK && mSelectedClip != null) {
				Object[] objs = (Object[]) data.getSerializableExtra(EditTextActivity.RESULT_KEY_TEXT_INFOS);
				if (objs != null) {
					// Replaces all of the clip's text infos with the returned ones; an empty array
					// clears them.
					mSelectedClip.setTextInfos(Arrays.copyOf(objs, objs.length, TextInfo[].class));
					onClipEdited();
				}
			}
			break;
		case REQUEST_ADD:
			if (resultCode == RESULT_OK) {
				// Keeps the old selected index where the new list allows it. Example: index 2 with
				// a new list of two clips gives min(2, 1) = 1, and an empty list gives max(0, -1)
				// = 0.
				int index = mClipList.getSelectedIndex();
				Clip[] clips = toClips((Object[]) data.getSerializableExtra(SelectImageActivity.RESULT_KEY_CLIPS));
				mClipList.setClips(clips);
				mClipList.setSelectedIndex(Math.max(0, Math.min(index, clips.length - 1)));
				syncClips();
			}
			break;
		case REQUEST_MUSIC:
			if (resultCode == RESULT_OK) {
				mParameters.setMusic((Music) data.getSerializableExtra(SelectMusicActivity.RESULT_KEY_MUSIC));
			}
			break;
		case REQUEST_VOICE:
			// EditVoiceActivity always answers RESULT_OK; its extras say what to apply.
			if (data.hasExtra(EditVoiceActivity.RESULT_KEY_VOICES)) {
				Object[] objs = (Object[]) data.getSerializableExtra(EditVoiceActivity.RESULT_KEY_VOICES);
				// The voices come back as Object[] and are copied into a Voice[], as toClips does
				// for clips.
				mParameters.setVoices(Arrays.copyOf(objs, objs.length, Voice[].class));
			}
			if (data.getBooleanExtra(EditVoiceActivity.RESULT_KEY_RESET_FLAGS, false)) {
				mParameters.resetFlags();
			}
			if (data.getBooleanExtra(EditVoiceActivity.RESULT_KEY_RESET_VFLAGS, false)) {
				mParameters.resetVFlags();
			}
			break;
		case REQUEST_OPTIONS:
			if (resultCode == RESULT_OK) {
				// A missing dynamic-image or transition extra keeps the current value, but a
				// missing global duration becomes 0.
				mParameters.setDynamicImage(data.getBooleanExtra(OptionsActivity.RESULT_KEY_DYNAMIC_IMAGE,
						mParameters.isDynamicImage()));
				mParameters.setImageTime(data.getIntExtra(OptionsActivity.RESULT_KEY_GLOBAL_DURATION, 0));
				// Transitions is rebuilt so that only its duration changes; the transition types
				// carry over.
				mParameters.setTransitions(new Transitions(mParameters.getTransitions().getTransitionTypes(),
						data.getIntExtra(OptionsActivity.RESULT_KEY_TRANSITION_DURATION,
								mParameters.getTransitions().getDuration())));
			}
			break;
		case REQUEST_PREVIEW:
			// The video was made from these parameters, so they count as unchanged from now on.
			if (data.getBooleanExtra(PreviewActivity.RESULT_KEY_CONVERT_DONE, false)) {
				mParameters.resetFlags();
			}
			break;
		}
	}

	@Override
	protected DialogListener findDallaDexDialogListener(final int listenerId) {
		// A new listener is made on each call. listenerId picks the action, and the need-clip id
		// gets a plain dismiss.
		return new DialogListener() {
			@Override
			public void onPositiveClicked() {
				dismissDallaDexDialog();
				// Abandon all leaves the screen; abandon changes only closes the menu, which drops
				// its pending crop or duration.
				if (listenerId == DIALOG_LISTENER_ABANDON_ALL) {
					finish();
				} else if (listenerId == DIALOG_LISTENER_ABANDON_CHANGES) {
					closeMenu();
				}
			}

			@Override
			public void onNeutralClicked() {
			}

			@Override
			public void onNegativeClicked() {
				dismissDallaDexDialog();
			}
		};
	}
}
