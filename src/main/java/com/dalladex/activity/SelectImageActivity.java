/*
 * Lets the user pick JPEG and PNG images from the device media store into an ordered clip list,
 * capped at mMaxClipCount, and then either return the list to the caller or open EditActivity with
 * it. onCreate wires the clip list, counter, adaptor and loader, and seeds the list from intent
 * extras. The loader's cursor feeds the adaptor, whose item clicks insert clips after the current
 * selection. The clip list's number listener keeps the counter text in step, and submit refuses an
 * empty list.
 */
package com.dalladex.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalladex.ImageInfo;
import com.dalladex.R;
import com.dalladex.DallaDexActivity;
import com.dalladex.service.ConvertParameters.Clip;
import com.dalladex.service.ConvertParameters.ImageClip;
import com.dalladex.view.ClipListView;
import com.dalladex.view.ClipListView.ClipNumberListener;

@DallaDexActivity(
		flag = TopBarViewCreator.FLAG_BACK | TopBarViewCreator.FLAG_SUBMIT,
		layout = R.layout.activity_select_image,
		title = R.string.title_select_image
		)
public class SelectImageActivity extends BaseActivity {
	
	public static final String INTENT_KEY_CLIPS = "clips";
	public static final String INTENT_KEY_SELECT_INDEX = "si";
	public static final String INTENT_KEY_NEED_RETURN = "nr";

	public static final String RESULT_KEY_CLIPS = "clips";
	
	private ImageLoaderCallbacks mLoaderCallbacks;
	private DateImageAdaptor mImageAdaptor;
	private TextView mClipCounter;
	private ClipListView mClipList;
	/**
	 * Upper bound passed to the clip list in onCreate and checked again in the item click listener
	 * before each insertion.
	 */
	private int mMaxClipCount = 15;
	private boolean mNeedReturn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mClipList = (ClipListView) findViewById(R.id.image_list);
		mClipList.setLimitation(0, mMaxClipCount);
		mClipList.setItemLayout(R.layout.item_clip);
		mClipList.setClipNumberListener(mClipNumberListener);
		
		mClipCounter = (TextView) findViewById(R.id.clip_counter);
		setClipCounter(0, mMaxClipCount);

		mImageAdaptor = new DateImageAdaptor(this);
		mImageAdaptor.setOnItemClickListener(mOnItemClickListener);
		
		mLoaderCallbacks = new ImageLoaderCallbacks();
		
		// Get passed clips and other parameters
		mNeedReturn = getIntent().getBooleanExtra(INTENT_KEY_NEED_RETURN, true);
		// Entries that are not ImageClip stay null in the copied Clip[], so its length always
		// matches the passed array; an absent or empty array leaves the clip list untouched.
		Object[] objs = (Object[]) getIntent().getSerializableExtra(INTENT_KEY_CLIPS);
		if (objs != null && objs.length > 0) {
			Clip[] clips = new Clip[objs.length];
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] instanceof ImageClip) {
					clips[i] = (ImageClip) objs[i];
				}
			}
			mClipList.setClips(clips);
		}
		// Without the extra the index is -1, which the click listener treats as no selection.
		mClipList.setSelectedIndex(getIntent().getIntExtra(INTENT_KEY_SELECT_INDEX, -1));
		
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(mImageAdaptor);
		getLoaderManager().initLoader(0, null, mLoaderCallbacks);
		
	}

	private void setClipCounter(int count, int max) {
		mClipCounter.setText("已选" + count + "/" + max);
		// The first colour is used once count reaches max, for example 15/15, and the second below
		// it.
		mClipCounter.setTextColor(count >= max ? 0xffbf0404 : 0xff246e02);
	}
	
	@Override
	protected boolean onBack() {
		finish();
		return true;
	}

	@Override
	protected void onSubmit() {
		Clip[] clips = mClipList.getClips();
		// An empty or null list shows the prompt dialog and keeps this activity open.
		if (clips == null || clips.length == 0) {
			promptEmptyList();
		}
		else if (mNeedReturn) {
			// In return mode the clips go back as RESULT_OK data and this activity finishes.
			Intent intent = new Intent();
			intent.putExtra(RESULT_KEY_CLIPS, clips);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		else {
			// In editor mode the clips are passed under INTENT_KEY_CLIPS and this activity is not
			// finished.
			Intent intent = new Intent(this, EditActivity.class);
			intent.putExtra(INTENT_KEY_CLIPS, clips);
			startActivity(intent);
		}
	}
	
	private DateImageAdaptor.OnItemClickListener mOnItemClickListener =
			new DateImageAdaptor.OnItemClickListener() {
		
		@Override
		public void onItemClicked(ImageInfo image) {
			// A full list shows a toast with the limit instead of adding.
			if (mClipList.getClipCount() >= mMaxClipCount) {
				showToast(getString(R.string.toast_too_many_image, mMaxClipCount), Toast.LENGTH_SHORT);
			}
			else {
				int index = mClipList.getSelectedIndex();
				// For example, with clip 2 selected the new clip is inserted at 3, just after it;
				// with no selection, -1 is passed as the position.
				if (index < 0) {
					mClipList.addClipAt(new ImageClip(image), -1, true);
				}
				else {
					mClipList.addClipAt(new ImageClip(image), index + 1, true);
				}
			}
		}
		
	};
	
	private ClipNumberListener mClipNumberListener = new ClipNumberListener() {
		
		@Override
		public void onNumberChanged() {
			// Refreshes the counter after every add or removal reported by the clip list.
			setClipCounter(mClipList.getClipCount(), mMaxClipCount);
		}
		
		@Override
		public void onMinimumReached(int min) {
			// Reaching the minimum of 0 set in onCreate shows the same dialog as an empty submit.
			promptEmptyList();
		}
		
		@Override
		public void onMaximumReached(int max) {
			
		}
	};
	
	private void promptEmptyList() {
		showDallaDexDialog(R.string.dialog_choose_video_or_image_title,
				R.string.dialog_choose_video_or_image_message, R.string.btn_ok,
				DIALOG_BUTTON_STYLE_GREEN, 0, 0, 0, 0, 1);
	}

	private class ImageLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
			
			String[] projection = new String[] {
					Images.Media._ID,
					Images.Media.DATE_ADDED,
					Images.Media.DATA
					};
			// Only JPEG and PNG images with a size above zero are listed, newest added first, the order in which
			// DateImageAdaptor groups them by month.
			String selection = Images.Media.SIZE + " > ? ";
			// The three placeholders are bound in order: size greater than "0", then MIME type
			// jpeg or png.
			selection += " AND ("
					+ MediaStore.Images.Media.MIME_TYPE + " = ? OR "
					+ MediaStore.Images.Media.MIME_TYPE + " = ? )";
			String[] selectionArgs = new String[] {
					"0",
					"image/jpeg",
					"image/png"
					};
			String sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " desc";
			return new CursorLoader(SelectImageActivity.this, Images.Media.EXTERNAL_CONTENT_URI,
					projection, selection, selectionArgs, sortOrder);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mImageAdaptor.changeCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// On reset the loader's cursor is about to become invalid, so the adaptor is given
			// null to drop it.
			mImageAdaptor.changeCursor(null);
		}
		
	}

	@Override
	protected DialogListener findDallaDexDialogListener(int listenerId) {
		// The same listener is returned for every listenerId; only the positive button acts, by
		// closing the dialog.
		return new DialogListener() {
			
			@Override
			public void onPositiveClicked() {
				dismissDallaDexDialog();
			}
			
			@Override
			public void onNegativeClicked() {
				
			}

			@Override
			public void onNeutralClicked() {
				
			}
			
		};
	}

}
