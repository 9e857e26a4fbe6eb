/*
 * Previews the video built from the clip parameters passed in the intent. Once the convert service
 * is available, it either plays an already built final video or converts the clips into a
 * temporary file, showing percentage progress as text on the player fragment. On completion the
 * temporary file replaces the final one and is played. Back during conversion cancels it, and
 * submit with a finished video opens FinishActivity. A Status value steers these callbacks and is
 * kept across recreation through saved instance state.
 */
package com.dalladex.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.dalladex.R;
import com.dalladex.DallaDexActivity;
import com.dalladex.fragment.ControlBarPlayerFragment;
import com.dalladex.service.ConvertParameters;
import com.dalladex.util.FileUtil;

import java.io.File;

@DallaDexActivity(flag = TopBarViewCreator.FLAG_BACK | TopBarViewCreator.FLAG_SUBMIT, layout = R.layout.activity_preview, title = R.string.title_preview)
public class PreviewActivity extends ConvertActivity {
	
	public static final String INTENT_KEY_PARAMETERS = "p";
	
	public static final String RESULT_KEY_CONVERT_DONE = "cd";
	
	private static final String SAVE_KEY_STATUS = "st";
	
	private ConvertParameters mParameters;
	
	private ControlBarPlayerFragment mControlBarPlayerFragment;
	
	private StringBuilder mStringBuilder;
	
	private String mConvertTipPrefix, mConvertTipSuffix, mConvertTipCanceled;
	
	private Status mStatus = Status.IDLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null){/* 若Activity重启 */
			// Restored so a recreated activity resumes at the stage it had reached instead of
			// starting a fresh conversion.
			mStatus = (Status) savedInstanceState.getSerializable(SAVE_KEY_STATUS);
		}
		
		mParameters = (ConvertParameters) getIntent().getSerializableExtra(INTENT_KEY_PARAMETERS);
		
		mConvertTipPrefix = getResources().getString(R.string.text_converting);
		mConvertTipSuffix = getResources().getString(R.string.tail_percent);
		mConvertTipCanceled = getResources().getString(R.string.text_converting_canceled);
		
		mStringBuilder = new StringBuilder();
		// A recreated activity gets its player fragment back from the fragment manager.
		FragmentManager fm = getFragmentManager();
		mControlBarPlayerFragment = (ControlBarPlayerFragment) fm.findFragmentById(R.id.frame);
		if (mControlBarPlayerFragment == null) {
			mControlBarPlayerFragment = new ControlBarPlayerFragment();
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.frame, mControlBarPlayerFragment);
			trans.commit();
		}
		
		// Only the FINISHED status is acted on here; other states wait for
		// onConvertServiceAvailable.
		if(mStatus == Status.FINISHED){/* 若输出视频文件已生成，则直接显示出来 */
			mControlBarPlayerFragment.hideIndicatorText();
			mControlBarPlayerFragment.setDataSource(Uri.fromFile(FileUtil.getFinalVideoFile(false)), true);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable(SAVE_KEY_STATUS, mStatus);
	}

	@Override
	protected void onConvertServiceAvailable() {
		
		if(mStatus == Status.CONVERTING && !isConverting()){/* 若Activity在转码过程中重启，但后台服务已终止 */
			mStatus = Status.IDLE;
		}
		
		File videoFile = FileUtil.getFinalVideoFile(false);

		// A FINISHED status whose file is no longer available matches neither branch, so nothing
		// is played or started; CANCELING and ERROR are likewise left alone.
		if(mStatus == Status.FINISHED && FileUtil.isFileAvailable(videoFile)){
			mControlBarPlayerFragment.setDataSource(Uri.fromFile(videoFile), true);
		} else if(mParameters.hasClip() && mStatus == Status.IDLE){
			// A final file is reused only when the parameters are unchanged, which avoids a new
			// conversion.
			if(isVideoUpToDate(videoFile)){
				mControlBarPlayerFragment.setDataSource(Uri.fromFile(videoFile), true);
				mStatus = Status.FINISHED;
			} else {
				// Output goes to the temporary file, which onConvertComplete later moves onto the
				// final name.
				prepareConvert(mParameters, true, FileUtil.getTempVideoFile(false), 0);
				mStatus = Status.CONVERTING;
			}
		}
	}

	/**
	 * 判断视频文件是否是最新的
	 * @param video 输出视频文件
	 * @return 参数未修改且文件可用时为true
	 */
	private boolean isVideoUpToDate(File video){
		return !mParameters.isChanged() && FileUtil.isFileAvailable(video);
	}

	@Override
	protected void onSubmit() {
		File videoFile = FileUtil.getFinalVideoFile(false);
		
		// Without a finished, available video, submit does nothing and the activity stays open.
		if(mStatus == Status.FINISHED && FileUtil.isFileAvailable(videoFile)){
			Intent intent = new Intent(this, FinishActivity.class);
			intent.putExtra(FinishActivity.INTENT_KEY_PATH, videoFile.getAbsolutePath());
			startActivity(intent);
			
			intent = new Intent();
			intent.putExtra(RESULT_KEY_CONVERT_DONE, true);
			setResult(RESULT_OK, intent);
			
			finish();
		}
	}

	@Override
	protected boolean onBack() {
		if(mStatus == Status.CONVERTING){/* 正在转码时点击返回，视为要取消转码 */
			// CANCELING stops onConvertProgress from overwriting the canceled message; the
			// activity itself finishes later in onConvertCancel.
			mStatus = Status.CANCELING;
			cancelConvert();

			mControlBarPlayerFragment.showIndicatorText(mConvertTipCanceled);
		} else { /* 否则退回至上一界面 */
			Intent intent = new Intent();
			intent.putExtra(RESULT_KEY_CONVERT_DONE, true);
			setResult(RESULT_CANCELED, intent);
			
			finish();
		}

		return true;
	}
	
	private String getConvertTip(int progress){
		// One builder serves every progress update; it is emptied first so no text from the
		// previous tip remains.
		mStringBuilder.delete(0, mStringBuilder.length());
		mStringBuilder.append(mConvertTipPrefix)
					  .append(progress)
					  .append(mConvertTipSuffix);
		return mStringBuilder.toString();
	}

	@Override
	protected void onConvertStart() {
		mControlBarPlayerFragment.showIndicatorText(getConvertTip(0));
	}

	@Override
	protected void onConvertResume() {
	}

	@Override
	protected void onConvertProgress(ConvertParameters.Clip[] clips, int id, int clipProgress) {
        if (mStatus != Status.CANCELING) {
            int clipNum = clips.length;
            // Each clip is an equal share of 100: for 4 clips, id 1 and clipProgress 50 this gives
            // 25 + 12.5 = 37.5, which is clamped to 0..100 and truncated to 37.
            float totalProgress = id * 100.0f / clipNum + 1.0f / clipNum * clipProgress;
            if (totalProgress < 0) {
                totalProgress = 0;
            } else if (totalProgress > 100) {
                totalProgress = 100;
			}
            int intProgress = (int) (totalProgress);

            mControlBarPlayerFragment.showIndicatorText(getConvertTip(intProgress));
        }
	}

	@Override
	protected void onConvertComplete() {
		File tmpVideo = FileUtil.getTempVideoFile(false);
		File finalVideo = FileUtil.getFinalVideoFile(false);
		
		if(tmpVideo.exists()){/* 重命名文件 */
			if(finalVideo.exists()){/* 若已有同名文件则替换 */
				// The existing final file is deleted first so the rename has no target in its way.
				finalVideo.delete();
			}
			
			tmpVideo.renameTo(finalVideo);
		}

		// If no temporary file exists, whatever final file is present is played.
		mControlBarPlayerFragment.hideIndicatorText();
		mControlBarPlayerFragment.setDataSource(Uri.fromFile(finalVideo), true);
		
		mStatus = Status.FINISHED;
	}

	@Override
	protected void onConvertError() {
		showToast(R.string.toast_convert_error, Toast.LENGTH_SHORT);

		Intent intent = new Intent();
		intent.putExtra(RESULT_KEY_CONVERT_DONE, false);
		setResult(RESULT_CANCELED, intent);

		finish();
		
		mStatus = Status.ERROR;
	}

	@Override
	protected void onConvertCancel() {
		mControlBarPlayerFragment.hideIndicatorText();

		Intent intent = new Intent();
		intent.putExtra(RESULT_KEY_CONVERT_DONE, false);
		setResult(RESULT_CANCELED, intent);

		finish();
		
		mStatus = Status.IDLE;
	}
	
	/**
	 * IDLE also follows a cancel, CANCELING covers the gap between a cancel request and
	 * onConvertCancel, and FINISHED means the final file was built; as an enum it is Serializable
	 * and can be stored in the Bundle.
	 */
	private static enum Status {
		IDLE,
		CONVERTING,
		CANCELING,
		FINISHED,
		ERROR
	}
}
