/*
 * Welcome screen whose one listened button opens SelectImageActivity. Cancel and back both exit
 * the application at once. An exit confirmation dialog is tagged with DIALOG_LISTENER_EXIT, and
 * findDallaDexDialogListener turns that tag back into a listener that quits on positive and
 * dismisses on negative.
 */
package com.dalladex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalladex.R;
import com.dalladex.DallaDexActivity;

/**
 * Only the cancel button is shown in the top bar.
 */
@DallaDexActivity(
		layout = R.layout.activity_welcome, 
		title = R.string.title_welcome, 
		flag = TopBarViewCreator.FLAG_CANCEL)
public class WelcomeActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Passed to showDallaDexDialog and mapped back to its listener in findDallaDexDialogListener.
	 */
	private static final int DIALOG_LISTENER_EXIT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//add click listeners
		findViewById(R.id.btn_import).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_import:{
			Intent it = new Intent(this, SelectImageActivity.class);
			// Sets the picker's need-return extra to false and uses startActivity rather than
			// startActivityForResult, so no result comes back to this screen.
			it.putExtra(SelectImageActivity.INTENT_KEY_NEED_RETURN, false);
			startActivity(it);
		}
		}
	}

	@Override
	protected void onCancel() {
		exitApplication(false);
	}

	@Override
	protected boolean onBack() {
		exitApplication(false);
		return true;
	}

	private void showExitDialog(){
		showDallaDexDialog(R.string.dialog_quit_title, R.string.dialog_quit_message, 
				R.string.btn_quit, DIALOG_BUTTON_STYLE_RED, 0, 0, R.string.btn_cancel, DIALOG_BUTTON_STYLE_GREEN,
				DIALOG_LISTENER_EXIT);
	}
	
	@Override
	protected DialogListener findDallaDexDialogListener(int id) {
		// Ids other than DIALOG_LISTENER_EXIT fall through and return null.
		DialogListener listener = null;
		switch(id){
		case DIALOG_LISTENER_EXIT:{
			listener = new DialogListener() {
				@Override
				public void onPositiveClicked() {
					exitApplication(false);
				}
				
				@Override
				public void onNegativeClicked() {
					dismissDallaDexDialog();
				}
				
				@Override
				public void onNeutralClicked() {}
			};
			break;
		}
		}
		return listener;
	}

	
}
