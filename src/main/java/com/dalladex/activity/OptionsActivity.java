/*
 * Edits three settings, a dynamic-image switch and two durations in milliseconds, seeded from the
 * launching intent or, after recreation, from saved state. Submit returns them as the activity
 * result, while back leaves without one. Durations are held on the seek bars as coarse steps, so
 * values come back rounded to those steps.
 */
package com.dalladex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;

import com.telretra.view.Switch;
import com.dalladex.R;
import com.dalladex.DallaDexActivity;

@DallaDexActivity(flag = TopBarViewCreator.FLAG_BACK | TopBarViewCreator.FLAG_SUBMIT, layout = R.layout.activity_options, title = R.string.title_options)
public class OptionsActivity extends BaseActivity {
	
	public static final String INTENT_KEY_DYNAMIC_IMAGE = "di";
	
	public static final String INTENT_KEY_GLOBAL_DURATION = "gd";
	
	public static final String INTENT_KEY_TRANSITION_DURATION = "td";
	
	public static final String RESULT_KEY_DYNAMIC_IMAGE = "di";
	
	public static final String RESULT_KEY_GLOBAL_DURATION = "gd";
	
	public static final String RESULT_KEY_TRANSITION_DURATION = "td";
	
	private static final String SAVE_KEY_DYNAMIC_IMAGE = "di";
	
	private static final String SAVE_KEY_GLOBAL_DURATION = "gd";
	
	private static final String SAVE_KEY_TRANSITION_DURATION = "td";
	
	private Switch mDynamicImageSwitch;
	
	private SeekBar mGlobalDurationSeekBar, mTransitionDurationSeekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDynamicImageSwitch = (Switch) findViewById(R.id.switch_dynamic_image);
		mGlobalDurationSeekBar = (SeekBar) findViewById(R.id.seekbar_global_duration);
		mTransitionDurationSeekBar = (SeekBar) findViewById(R.id.seekbar_transition_duration);
		
		if(savedInstanceState != null){/* 若Activity重启 */
			mDynamicImageSwitch.setChecked(savedInstanceState.getBoolean(SAVE_KEY_DYNAMIC_IMAGE, false));
			
			setGlobalDuration(savedInstanceState.getInt(SAVE_KEY_GLOBAL_DURATION, 0));
			setTransitionDuration(savedInstanceState.getInt(SAVE_KEY_TRANSITION_DURATION));
		} else {
			mDynamicImageSwitch.setChecked(getIntent().getBooleanExtra(INTENT_KEY_DYNAMIC_IMAGE, false));
			
			setGlobalDuration(getIntent().getIntExtra(INTENT_KEY_GLOBAL_DURATION, 0));
			setTransitionDuration(getIntent().getIntExtra(INTENT_KEY_TRANSITION_DURATION, 0));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(SAVE_KEY_DYNAMIC_IMAGE, mDynamicImageSwitch.isChecked());
		outState.putInt(SAVE_KEY_GLOBAL_DURATION, getGlobalDuration());
		outState.putInt(SAVE_KEY_TRANSITION_DURATION, getTransitionDuration());
	}

	@Override
	protected boolean onBack() {
		// Finishing without setResult leaves the default RESULT_CANCELED, so the caller receives
		// no settings.
		finish();
		return true;
	}

	@Override
	protected void onSubmit() {
		Intent intent = new Intent();
		// The RESULT_KEY names hold the same strings as the INTENT_KEY names, so a returned
		// intent's extras can be read with either set.
		intent.putExtra(RESULT_KEY_DYNAMIC_IMAGE, mDynamicImageSwitch.isChecked());
		intent.putExtra(RESULT_KEY_GLOBAL_DURATION, getGlobalDuration());
		intent.putExtra(RESULT_KEY_TRANSITION_DURATION, getTransitionDuration());
		
		setResult(RESULT_OK, intent);
		
		finish();
	}
	
	private void setGlobalDuration(int value){
		// Milliseconds become whole seconds clamped to 3..8 and stored as progress 0..5; 5500
		// gives 5 s and progress 2, which getGlobalDuration reads back as 5000.
		int second = value / 1000;
		
		if(second < 3){
			second = 3;
		} else if(second > 8){
			second = 8;
		}
		
		mGlobalDurationSeekBar.setProgress(second - 3);
	}
	
	private int getGlobalDuration(){
		int second = mGlobalDurationSeekBar.getProgress() + 3;
		
		return second * 1000;
	}
	
	private void setTransitionDuration(int value){
		int level = 0;
		
		// Maps milliseconds to four levels: 0 or less is 0, 1 to 1000 is 1, 1001 to 2999 is 2, and
		// 3000 or more is 3; 1500 becomes level 2 and reads back as 2000.
		if(value <= 0){
			level = 0;
		} else if(value <= 1000){
		    level = 1;
		} else if(value >= 3000){
			level = 3;
		} else {
			level = 2;
		}
		
		mTransitionDurationSeekBar.setProgress(level);
	}
	
	private int getTransitionDuration(){
		int value = 0;
		
		// Level 1 and any progress other than 0, 2 and 3 fall to the default of 1000.
		switch(mTransitionDurationSeekBar.getProgress()){
		case 0:
			value = 0;
			break;
		case 2:
			value = 2000;
			break;
		case 3:
			value = 3000;
			break;
		default:
			value = 1000;
			break;
		}
		
		return value;
	}
}
