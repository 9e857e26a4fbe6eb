/*
 * Runs a screen for recording voice-overs on top of a video preview. The user holds the record
 * button while the video plays, and the microphone writes into empty files made in advance. Each
 * clip is tagged with the second at which it starts and with the chosen volume. The RecordState
 * machine sets what a press does and how the button looks. Player callbacks and conversion
 * callbacks inherited from ConvertActivity move it between states. Before recording, the project
 * may first be converted into the final video file; changed voices are converted into a preview
 * file. returnResult moves the recorded files into the voice directory, turns the preview into the
 * final video, and finishes with a result intent.
 */
package com.dalladex.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telretra.cache.repository.LocalBitmapRepository;
import com.telretra.cache.repository.ThumbnailRepository;
import com.telretra.player.PlayerState;
import com.dalladex.R;
import com.dalladex.DallaDexActivity;
import com.dalladex.fragment.ConvertingDialogFragment;
import com.dalladex.fragment.CoverPlayerFragment;
import com.dalladex.fragment.PlayerFragment;
import com.dalladex.service.ConvertParameters;
import com.dalladex.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The flag combines a back button and a submit button, and onBack and onSubmit below override the
 * handlers for those two buttons.
 */
@DallaDexActivity(flag = TopBarViewCreator.FLAG_BACK | TopBarViewCreator.FLAG_SUBMIT, layout = R.layout.activity_edit_voice, title = R.string.title_edit_voice)
public class EditVoiceActivity extends ConvertActivity implements View.OnClickListener,
		View.OnTouchListener, PlayerFragment.PlayerStateListener,
		ConvertingDialogFragment.OnConvertingCancelledListener, CoverPlayerFragment.OnCoverClickListener {

	
	/**
	 * IDLE needs a conversion before recording, PREPARING waits for it, READY accepts a press to
	 * record, STARTED is recording, and COMPLETE has voices, so a press plays them back.
	 */
	public static enum RecordState {
		IDLE,		//初始状态
		PREPARING,	//准备状态
		READY,		//合成完成状态
		STARTED,	//录制声音状态
		COMPLETE;	//声音合成完成状态
		
		@Override
		public String toString() {
			// Every constant has a case, so the empty starting value is never returned.
			String s = "";
			switch (this) {
			case IDLE:
				s = "idle";
				break;
			case PREPARING:
				s = "preparing";
				break;
			case READY:
				s = "ready";
				break;
			case STARTED:
				s = "started";
				break;
			case COMPLETE:
				s = "complete";
				break;
			}
			return s;
		}
	}
	
	public static final String INTENT_KEY_PARAMETERS = "parameters";
	public static final String RESULT_KEY_VOICES = "voices";
	/**
	 * Carries the negation of isVChanged() so the caller can tell whether its own flags still
	 * hold.
	 */
	public static final String RESULT_KEY_RESET_VFLAGS = "resetV";
	public static final String RESULT_KEY_RESET_FLAGS = "reset";
	private static final String BUNDLE_KEY_VOICES = "voices";
	private static final String BUNDLE_KEY_CONVERT_PARAMETERS = "parameters";
	/**
	 * Passed to showDallaDexDialog in onBack and matched again in findDallaDexDialogListener to
	 * build the discard handler.
	 */
	private static final int DIALOG_LISTENER_DISCARD = 1;
	/**
	 * The two convert flags are given to prepareConvert and read back through getFlag() in
	 * onConvertComplete, where a RECORD conversion loads the video without starting playback.
	 */
	private static final int CONVERT_FLAG_PLAY = 1;
	private static final int CONVERT_FLAG_RECORD = 2;
	
	/**
	 * The voice being recorded right now, taken from the cache in onRecordStart; onRecordEnd keeps
	 * it only if the clip was long enough.
	 */
	private ConvertParameters.Voice mVoice;
	/**
	 * Voices recorded in this session; it is saved as an array in onSaveInstanceState and restored
	 * in onCreate.
	 */
	private List<ConvertParameters.Voice> mVoiceList = new ArrayList<ConvertParameters.Voice>();
	private CoverPlayerFragment mPlayer;
	private TextView mRecordButton;
	private View mClearButton;
	private View mRemakeButton;
	private ViewGroup mVolumeBar;
	private View mSelectedVolTab;
	private PlayerState mPlayerState = PlayerState.IDEL;// 播放器状态
	private MediaRecorder mMediaRecorder;
	private RecordState mRecordState;// 录音器状态
	/**
	 * Set only after MediaRecorder.start() succeeds, so pause, touch-up and player stop end only
	 * recordings that really started.
	 */
	private boolean mRecordStarted;
	private ConvertParameters mParameters;
	/**
	 * Capacity 6 and minimum 2: the constructor starts a thread that makes 6 empty files at once,
	 * and a refill starts once 2 or fewer remain.
	 */
	private VoiceFileCache mVoiceFileCache = new VoiceFileCache(6, 2);
	private long mRecordStartTime;
	/**
	 * Static, so file-name suffixes keep rising across instances and files made in the same second
	 * still get different names.
	 */
	private static int sCount = 0;
	/**
	 * Player volume saved before recording mutes the player, and restored when the recording ends.
	 */
	private int mPlayerVolume;
	/**
	 * Whether the parameters had voices when the screen opened; remake uses it to decide whether
	 * the final video already holds old voices and must be rebuilt.
	 */
	boolean mHasVoiceInFinalVideo;
	
	/**
	 * Keeps exactly one volume tab selected; clicking the tab that is already selected does
	 * nothing.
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
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After recreation, the saved voices and parameters are used, and because mParameters is
		// then non-null, the intent extra is ignored.
		if (savedInstanceState != null) {
			Object[] voices = (Object[])savedInstanceState.getSerializable(BUNDLE_KEY_VOICES);
			for (Object v : voices) {
				addVoiceToList((ConvertParameters.Voice) v);
			}
			mParameters = (ConvertParameters) savedInstanceState.getSerializable(BUNDLE_KEY_CONVERT_PARAMETERS);
		}
		
		if (mParameters == null) {
			Intent intent = getIntent();
			mParameters = (ConvertParameters) intent.getSerializableExtra(INTENT_KEY_PARAMETERS);
		}
		mHasVoiceInFinalVideo = mParameters.hasVoices();

		// Removes a preview left over from earlier, so it is neither played nor turned into the
		// final video.
		File previewFile = FileUtil.getFinalPreviewFile(false);
		if (previewFile != null && previewFile.exists()) {
			previewFile.delete();
		}
		
		mClearButton = findViewById(R.id.btn_clear);
		mRemakeButton = findViewById(R.id.btn_remake);
		mRecordButton = (TextView) findViewById(R.id.btn_record);
		mRecordButton.setOnTouchListener(this);
		mClearButton.setOnClickListener(this);
		mRemakeButton.setOnClickListener(this);
		mPlayer = (CoverPlayerFragment) getFragmentManager().findFragmentById(R.id.player);
		mPlayer.setPlayerStateListener(this);
		mPlayerVolume = mPlayer.getVolume();
		// A change outside the voices makes the final video stale, so recording must wait for a
		// new conversion; otherwise the screen is ready to record, or ready to play existing
		// voices.
		if (mParameters.isChangedExcludeVoice()) {
			setRecordState(RecordState.IDLE);
		} else {
			if (!mParameters.hasVoices()) {
				setRecordState(RecordState.READY);
			} else {
				setRecordState(RecordState.COMPLETE);
			}
		}
		
		// The cover comes from the first clip: a micro thumbnail for a video, or a bitmap cropped
		// and rotated like the clip for an image.
		ConvertParameters.Clip[] clips = mParameters.getClips();
		if (clips != null && clips.length > 0) {
			ConvertParameters.Clip clip = clips[0];
			if (clip instanceof ConvertParameters.VideoClip) {
				ConvertParameters.VideoClip vClip = (ConvertParameters.VideoClip)clip;
				mPlayer.setCoverImageKey(new ThumbnailRepository.VideoThumbnailKey(vClip.getInfo().id, ThumbnailRepository.ThumbnailKey.Kind.MICRO));
			} else if(clip instanceof ConvertParameters.ImageClip){
				ConvertParameters.ImageClip iClip = (ConvertParameters.ImageClip)clip;
				LocalBitmapRepository.LocalBitmapKey bitmapKey = new LocalBitmapRepository.LocalBitmapKey(iClip.getInfo().location, 0, 0, true);
				bitmapKey.setRegion(iClip.getCropRect());
				bitmapKey.setRotation(iClip.getRotation());
				mPlayer.setCoverImageKey(bitmapKey);
			}
		} else {
			mPlayer.setCoverImageKey(null);
		}
		
		mPlayer.setOnCoverClickListener(this);
		setupVolumeBar();
		// Selects the tab whose tag is "50"; if no tab has that tag, none is selected and
		// getVolume returns -1.
		setVolume(50);
		
	}
	
	/**
	 * Only children with a string tag are treated as volume tabs; the tag holds the volume as
	 * decimal text.
	 */
	private void setupVolumeBar() {
		mVolumeBar = (ViewGroup)findViewById(R.id.vols);
		int count = mVolumeBar.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mVolumeBar.getChildAt(i);
			String tag = (String)child.getTag();
			if (tag != null) {
				child.setOnClickListener(mTabClickListener);
			}
		}
	}
	
	private void setVolume(int vol) {
		int count = mVolumeBar.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mVolumeBar.getChildAt(i);
			String tag = (String)child.getTag();
			if (tag != null && vol == Integer.parseInt(tag)) {
				if (child != mSelectedVolTab) {
					if (mSelectedVolTab != null) {
						mSelectedVolTab.setSelected(false);
					}
					mSelectedVolTab = child;
					mSelectedVolTab.setSelected(true);
				}
				break;
			}
		}
	}
	
	/**
	 * Reads the volume back from the selected tab's tag, or gives -1 when no tab is selected.
	 */
	private int getVolume() {
		return mSelectedVolTab != null ? Integer.parseInt((String)mSelectedVolTab.getTag()) : -1;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(BUNDLE_KEY_VOICES, mVoiceList.toArray(new ConvertParameters.Voice[mVoiceList.size()]));
		outState.putSerializable(BUNDLE_KEY_CONVERT_PARAMETERS, mParameters);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A recording in progress ends as if released, then the recorder is released so the
		// microphone is not held while in the background.
		if (mRecordStarted) {
			onRecordEnd();
		}
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}
	
	/**
	 * Hold to record: a press in IDLE prepares the video; in READY it starts playback if needed
	 * and then starts recording; in COMPLETE it plays. PREPARING and STARTED ignore a press.
	 * Returning false leaves the view's own touch handling in place.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mRecordState == RecordState.IDLE) {
				prepareRecord();
			} else if (mRecordState == RecordState.READY) {
				if (mPlayerState != PlayerState.STARTED) {
					onCoverClick();
				}
				onRecordStart();
			} else if (mRecordState == RecordState.COMPLETE) {
				onCoverClick();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mRecordStarted) {
				onRecordEnd();
			}
			break;
		}
		return false;
	}

	/**
	 * Remake discards everything, including voices the screen opened with, and stops the player;
	 * clear drops only this session's recordings and rewinds if the video is playing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_remake:
			clearVoiceList(true);
			mPlayer.stop();
			break;
		case R.id.btn_clear:
			clearVoiceList(false);
			if (mPlayerState == PlayerState.STARTED) {
				mPlayer.seekTo(0);
			}
			break;
		}
	}

	@Override
	protected void onSubmit() {
		// With nothing recorded here, the voices the screen was opened with stay as they are.
		returnResult(!mVoiceList.isEmpty() || !mParameters.hasVoices());
	}

	@Override
	protected boolean onBack() {
		// Asks before throwing away unsaved recordings; returning true marks the back press as
		// handled in every case.
		if (mVoiceList.size() > 0) {
			showDallaDexDialog(R.string.dialog_abandon_voice_data_title, R.string.dialog_abandon_voice_data_message, R.string.btn_ok, DIALOG_BUTTON_STYLE_RED,
					0, 0,
					R.string.btn_cancel, DIALOG_BUTTON_STYLE_GREEN,
					DIALOG_LISTENER_DISCARD);
		} else {
			returnResult(false);
		}
		return true;
	}

	/**
	 * If the final video still matches the video and music, it plays the preview when one exists,
	 * or else the final video; if voices changed, it first converts into the preview. Any other
	 * change converts into the final video.
	 */
	@Override
	public void onCoverClick() {
		if (mParameters.hasClip()) {
			File videoFile = FileUtil.getFinalVideoFile(false);
			File previewFile = FileUtil.getFinalPreviewFile(false);
			if (FileUtil.isFileAvailable(videoFile) && !mParameters.isVideoPartChanged() && !mParameters.isMusicChanged()) {
				if (mParameters.isVoicesChanged()) {
					prepareConvert(mParameters, true, previewFile, CONVERT_FLAG_PLAY);
				} else {
					String source = FileUtil.isFileAvailable(previewFile) ? previewFile.getAbsolutePath() : videoFile.getAbsolutePath();
					mPlayer.setDataSource(source, true);
				}
			} else {
				prepareConvert(mParameters, true, videoFile, CONVERT_FLAG_PLAY);
			}
		}
	}

	/**
	 * Finishes the screen with RESULT_OK in all cases. The preview is deleted last whether or not
	 * it was promoted, and clearRecordDir runs after the kept files have been moved out, so only
	 * unused cache files are removed.
	 */
	private void returnResult(boolean includeVoices) {
		Intent data = new Intent();
		data.putExtra(RESULT_KEY_RESET_VFLAGS, !mParameters.isVChanged());
		File previewFile = FileUtil.getFinalPreviewFile(false);
		
		if (includeVoices) {
			// The voice directory is emptied, and then each recorded file is renamed into it; a
			// file whose rename fails keeps its old path.
			FileUtil.clearVoiceDir();
			File voiceDir = FileUtil.getVoiceDir();
			if (voiceDir != null) {
				for (ConvertParameters.Voice voice : mVoiceList) {
					File file = voice.getFile();
					if (file != null && file.exists()) {
						String name = file.getName();
						File newFile = new File(voiceDir, name);
						if (file.renameTo(newFile)) {
							voice.setFile(newFile);
						}
					}
				}
			}
			
			data.putExtra(RESULT_KEY_VOICES, mVoiceList.toArray(new ConvertParameters.Voice[mVoiceList.size()]));
			if (FileUtil.isFileAvailable(previewFile)) {
				// The old final video is deleted so the preview can be renamed over it, and the
				// reset flag is sent only if that rename works.
				File videoFile =  FileUtil.getFinalVideoFile(true);
				if (videoFile != null) {
					videoFile.delete();
					if (previewFile.renameTo(videoFile)) {
						data.putExtra(RESULT_KEY_RESET_FLAGS, !mParameters.isChanged());
					}
				}
			}
			
		} else {
			clearVoiceList(false);
			File videoFile = FileUtil.getFinalVideoFile(false);
			// Without voices, the final video can still be reused only if neither the video part
			// nor the music has changed.
			if (FileUtil.isFileAvailable(videoFile) && !mParameters.isVideoPartChanged() && !mParameters.isMusicChanged()) {
				data.putExtra(RESULT_KEY_RESET_FLAGS, true);
			}
		}
		if (previewFile != null && previewFile.exists()) {
			previewFile.delete();
		}
		setResult(Activity.RESULT_OK, data);
		FileUtil.clearRecordDir();
		finish();
	}

	@Override
	public void onConvertingCancelClicked() {
		// When cancelConvert returns false, the dialog is dismissed here directly.
		if (!cancelConvert()) {
			dismissConvertingDialog();
		}
	}

	/**
	 * Creates the requested number of empty voice files off the UI thread. Any failure sets mError
	 * and none of the batch is added. notify wakes a get() that is waiting, and clearing mCreator
	 * lets the next refill start.
	 */
	private class VoiceCreator implements Runnable {
		private int mVoiceToCreate;
		private VoiceFileCache mCache;
		
		public VoiceCreator(int voiceToCreate, VoiceFileCache cache) {
			mVoiceToCreate = voiceToCreate;
			mCache = cache;
		}
		
		@Override
		public void run() {
			
			ConvertParameters.Voice[] voices = new ConvertParameters.Voice[mVoiceToCreate];
			for (int i = 0; i < voices.length; i++) {
				voices[i] = createEmptyVoice(sCount++);
				if (voices[i] == null) {
					mCache.mError = true;
					break;
				}
			}
			
			synchronized (mCache) {
				if (!mCache.mError) {
					for (ConvertParameters.Voice v : voices) {
						mCache.mVoiceList.add(v);
					}
				}
				mCache.notify();
			}
			mCache.mCreator = null;
		}
	}
	
	private void addVoiceToList(ConvertParameters.Voice voice) {
		mVoiceList.add(voice);
	}
	
	/**
	 * Deletes the files recorded in this session. With cleanAll it also resets the parameters'
	 * voices and deletes the preview. If the final video held voices on entry, it is deleted and
	 * the state returns to IDLE so it gets rebuilt; otherwise any non-IDLE state becomes READY.
	 */
	private void clearVoiceList(boolean cleanAll) {
		for (ConvertParameters.Voice v : mVoiceList) {
			File f = v.getFile();
			if (f != null) {
				f.delete();
			}
		}
		mVoiceList.clear();
		
		if (cleanAll) {
			mParameters.resetVoices();
			File previewFile = FileUtil.getFinalPreviewFile(false);
			if (previewFile != null && previewFile.exists()) {
				previewFile.delete();
			}
			if (mHasVoiceInFinalVideo) {
				File finalFile = FileUtil.getFinalVideoFile(false);
				if (finalFile != null && finalFile.exists()) {
					finalFile.delete();
				}
				setRecordState(RecordState.IDLE);
			} else if (mRecordState != RecordState.IDLE) {
				setRecordState(RecordState.READY);
			}
		}
		
	}
	
	/**
	 * An unchanged project with an existing final video is loaded without autoplay. Otherwise the
	 * project is converted into the final video with the RECORD flag, and the state falls back to
	 * IDLE if that conversion cannot start.
	 */
	private void prepareRecord() {
		mPlayer.reset();
		setRecordState(RecordState.PREPARING);
		File videoFile = FileUtil.getFinalVideoFile(false);
		if (!mParameters.isChanged() && FileUtil.isFileAvailable(videoFile)) {
			mPlayer.setDataSource(videoFile.getAbsolutePath(), false);
		} else {
			if (!prepareConvert(mParameters, true, videoFile, CONVERT_FLAG_RECORD)) {
				setRecordState(RecordState.IDLE);
			}
		}
	}
	
	/**
	 * Reuses one MediaRecorder, and reset() clears its previous setup. The calls follow the order
	 * MediaRecorder requires: source, format, encoder, output, prepare, start.
	 */
	private void onRecordStart() {
		if (mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();
		}
		
		mVoice = mVoiceFileCache.newVoice();
		if (mVoice == null) {
			logger.error("can't create new voice");
			return;
		}
		
		try {
			CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			mMediaRecorder.reset();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mMediaRecorder.setAudioEncoder(camcorderProfile.audioCodec);
			mMediaRecorder.setOutputFile(mVoice.getFile().getAbsolutePath());
			mMediaRecorder.prepare();
			int playTime = mPlayer.getCurrentPlayTime();
			// The start is stored in whole seconds: a play position of 12,345 ms gives 12, and a
			// negative position gives 0.
			mVoice.setStart(playTime >= 0 ? playTime / 1000 : 0);
			mVoice.setVolume(getVolume());
			mRecordStartTime = System.currentTimeMillis();
			mMediaRecorder.start();
			mRecordStarted = true;
			mRecordButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,  
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			mPlayerVolume = mPlayer.getVolume();
			// The player is muted while recording so playback sound stays quiet during capture.
			mPlayer.setVolume(0);
			setRecordState(RecordState.STARTED);
		} catch (Exception e) {
			logger.error("record voice error", e);
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}
	
	private void onRecordEnd() {
		try {
			if (mMediaRecorder != null && mRecordStarted) {
				mMediaRecorder.stop();
				mRecordStarted = false;
				// Clips of 1500 ms or less are not kept: a 1,200 ms press is dropped, and its file
				// is left in the record directory until clearRecordDir runs.
				if (System.currentTimeMillis() - mRecordStartTime > 1500) {
					addVoiceToList(mVoice);
				}
				mVoice = null;
				mRecordButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,  
	                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				mPlayer.setVolume(mPlayerVolume);
				setRecordState(RecordState.READY);
			}
		} catch (Exception e) {
			logger.error("record voice error", e);
			// A stop that fails, e.g. right after the start, still ends the recording.
			mRecordStarted = false;
			mVoice = null;
			mPlayer.setVolume(mPlayerVolume);
			setRecordState(RecordState.READY);
		}
	}
	
	@Override
	protected ConvertingDialogFragment.OnConvertingCancelledListener restoreConvertingDialogCancelledListener() {
		return this;
	}

	/**
	 * Only DIALOG_LISTENER_DISCARD has a listener. Confirming leaves without the recordings, and
	 * any other id gives null.
	 */
	@Override
	protected DialogListener findDallaDexDialogListener(int listenerId) {
		DialogListener listener;
		switch (listenerId) {
		case DIALOG_LISTENER_DISCARD:
			listener = new DialogListener() {
				
				@Override
				public void onPositiveClicked() {
					returnResult(false);
					dismissDallaDexDialog();
				}
				
				@Override
				public void onNegativeClicked() {
					dismissDallaDexDialog();
				}
				
				@Override
				public void onNeutralClicked() {
				}
			};
			break;
		default:
			listener = null;
			break;
		}
		return listener;
	}

	@Override
	protected void onConvertStart() {
		// The dialog text depends on whether the conversion merges changed voices or prepares the
		// video for recording.
		showConvertingDialog(this, mParameters.isVoicesChanged()?"正在生成配音视频":"正在配音前视频处理");
		setConvertingDialogProgress(0);
	}

	@Override
	protected void onConvertResume() {
		
	}

	@Override
	protected void onConvertProgress(ConvertParameters.Clip[] clips, int index, int progress) {
		int total = clips.length;
		// Each clip takes an equal share of 100: with 4 clips, index 1 and progress 50, the result
		// is 25 + 12.5 = 37.5, shown as 37.
		float totalProgress = index * 100.0f / total + 1.0f / total * progress;
		if (totalProgress < 0)
			totalProgress = 0;
		else if (totalProgress > 100) {
			totalProgress = 100;
		}
		setConvertingDialogProgress((int)(totalProgress));
	}

	@Override
	protected void onConvertComplete() {
		// Flags are reset so the next cover click or recording treats the new output as current.
		mParameters.resetFlags();
		setRecordState(mParameters.hasVoices() ? RecordState.COMPLETE : RecordState.READY);
		File previewFile = FileUtil.getFinalPreviewFile(false);
		// Prefers the preview; if none is available, it loads the final video, and it plays at
		// once unless the conversion was only preparing for recording.
		if (!FileUtil.isFileAvailable(previewFile)) {
			previewFile = FileUtil.getFinalVideoFile(false);
		}
		String path = null;
		if (FileUtil.isFileAvailable(previewFile)) {
			path = previewFile.getAbsolutePath();
		}
		if (path != null) {
			mPlayer.setDataSource(path, getFlag() != CONVERT_FLAG_RECORD);
		}
		dismissConvertingDialog();
	}

	@Override
	protected void onConvertError() {
		setRecordState(RecordState.IDLE);
		dismissConvertingDialog();
	}

	@Override
	protected void onConvertCancel() {
		// Only a cancelled preparation needs its state reverted; other states are left alone.
		if (mRecordState == RecordState.PREPARING) {
			setRecordState(RecordState.IDLE);
		}
		dismissConvertingDialog();
	}

	@Override
	protected void onConvertServiceAvailable() {
		// When the convert service becomes available with no conversion running, any converting
		// dialog still shown is dismissed.
		if (!isConverting()) {
			dismissConvertingDialog();
		}
	}

	/**
	 * A stop or completion ends any recording and replaces the parameters' voices with this
	 * session's list; the state becomes COMPLETE only when that list is non-empty.
	 */
	@Override
	public void onPlayerStateChanged(PlayerState state) {
		mPlayerState = state;
		switch (state) {
		case STOPPED:
		case COMPLETED:
			if (mRecordStarted) {
				onRecordEnd();
			}
			mParameters.setVoices(mVoiceList.toArray(new ConvertParameters.Voice[mVoiceList.size()]));
			if (mParameters.hasVoices()) {
				setRecordState(RecordState.COMPLETE);
			}
			break;
		}
	}
	
	// Keeps empty voice files ready, refilled on a background thread when it runs low
	private class VoiceFileCache {
		private int mMinSize;
		private int mCapacity;
		/**
		 * Shared with the creator thread; the thread adds to it only inside synchronized on the
		 * cache.
		 */
		public List<ConvertParameters.Voice> mVoiceList;
		/**
		 * Non-null while a refill thread is running, so get() starts at most one at a time.
		 */
		public volatile VoiceCreator mCreator;
		/**
		 * Once set, get() starts no more refills and never waits again.
		 */
		public volatile boolean mError;
	
		
		public VoiceFileCache(int capacity, int minSize) {
			mCapacity = capacity;
			mMinSize = minSize;
			mVoiceList = new ArrayList<ConvertParameters.Voice>();
			mCreator = new VoiceCreator(mCapacity - mVoiceList.size(), this);
			new Thread(mCreator).start();
		}
		
		public ConvertParameters.Voice newVoice() {
			return get();
		}
		
		/**
		 * Removes the first ready voice. When 2 or fewer remain, it starts a refill up to
		 * capacity; for example, 3 ready leaves 2 after removal, so 4 more are made. If nothing
		 * was ready, wait() releases the lock until the creator calls notify, and the result is
		 * null if the refill failed or was interrupted.
		 */
		private synchronized ConvertParameters.Voice get() {
			ConvertParameters.Voice v;
			if (mVoiceList.size() > 0) {
				v = mVoiceList.remove(0);
			} else {
				v = null;
			}
			if (mVoiceList.size() <= mMinSize && !mError) {
				if (mCreator == null) {
					mCreator = new VoiceCreator(mCapacity - mVoiceList.size(), this);
					new Thread(mCreator).start();
				}
				if (v == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						mError = true;
					}
					if (mVoiceList.size() > 0) {
						v = mVoiceList.remove(0);
					} else {
						v = null;
					}
				}
			} 
			return v;
		}
	}
	
	public ConvertParameters.Voice createEmptyVoice(int count) {
		ConvertParameters.Voice voice = null;
		// The name is the time as MMdd_kkmmss, then "_", the counter, and ".3gp", so the counter
		// separates files made in the same second.
		String voiceName = DateFormat.format("MMdd_kkmmss", new Date()).toString();
		voiceName = voiceName + "_" + count + ".3gp";
		File voiceFile = newVoiceFile(voiceName);
		// The exists() check also catches a createNewFile that returned false, so null is returned
		// whenever no file is on disk.
		if (voiceFile != null && voiceFile.exists()) {
			logger.info("new voice file created -> " + voiceFile.getAbsolutePath());
			voice = new ConvertParameters.Voice();
			voice.setFile(voiceFile);
		}
		return voice;
	}
	
	/**
	 * Replaces any file with the same name by a new empty one; the result is null if there is no
	 * record directory or if creation throws.
	 */
	private File newVoiceFile(String name) {
		File recordDir = FileUtil.getRecordDir();
		File result;
		if (recordDir == null) {
			result = null;
		} else {
			result = new File(recordDir, name);
			if (result.exists()) {
				result.delete();
			}
			try {
				result.createNewFile();
			} catch (Exception e) {
				logger.error("failed to create voice file");
				result = null;
			}
		}
		return result;
	}
	/**
	 * Does nothing when the state is unchanged. STARTED changes only the text, keeping READY's red
	 * button, and READY leaves the cover hidden while the video plays so recording does not cover
	 * it.
	 */
	private void setRecordState(RecordState state) {
		if (state != mRecordState) {
			mRecordState = state;
			switch (mRecordState) {
			case IDLE:
				mRecordButton.setBackgroundResource(R.drawable.button_green);
				mRecordButton.setEnabled(true);
				mRecordButton.setText(R.string.btn_record_start);
				mPlayer.showCover();
				mPlayer.showPlayButton();
				break;
			case COMPLETE:
				mRecordButton.setBackgroundResource(R.drawable.button_green);
				mRecordButton.setEnabled(true);
				mRecordButton.setText(R.string.btn_listen);
				mPlayer.showPlayButton();
				mPlayer.showCover();
				break;
			case PREPARING:
				mRecordButton.setBackgroundResource(R.drawable.button_green);
				mRecordButton.setEnabled(false);
				mRecordButton.setText(R.string.btn_record_processing);
				mPlayer.showCover();
				mPlayer.hidePlayButton();
				break;
			case READY:
				mRecordButton.setBackgroundResource(R.drawable.button_red);
				mRecordButton.setEnabled(true);
				mRecordButton.setText(R.string.btn_record_press);
				if (mPlayerState != PlayerState.STARTED) {
					mPlayer.showPlayButton();
					mPlayer.showCover();
				}
				break;
			case STARTED:
				mRecordButton.setText(R.string.btn_record_ing);
				break;
			}
		}
	}
}
