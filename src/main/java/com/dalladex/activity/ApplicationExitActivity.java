/*
 * Closes the application. exitApplication in BaseActivity starts it with task-clearing flags, and
 * it finishes at once. Its onDestroy then reports the stop to the application callbacks and clears
 * the first-activity flag, and it kills the process when the kill extra asked for that.
 */
package com.dalladex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Process;

import com.dalladex.DallaDexApplication;

/**
 * 这是一个伪Activity，它用于针对DallaDex应用程序的所有Activity退出动作。
 */
public final class ApplicationExitActivity extends Activity {

	public static final String KILL_PROCESS = "kill";
	
	private boolean mKill;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			mKill = savedInstanceState.getBoolean(KILL_PROCESS);
		}
		else {
			mKill = getIntent().getBooleanExtra(KILL_PROCESS,false);
		}
		
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// notify the application stop and reset the first activity status.
		((DallaDexApplication)getApplicationContext()).getApplicationCallbacks().onApplicationStop();
		((DallaDexApplication)getApplicationContext()).setFirstActivityCreated(false);
		
		// The kill runs only after the stop callback has cleared the voice, record and temp
		// directories.
		if (mKill) {
			Process.killProcess(Process.myPid());
		}
	}
}
