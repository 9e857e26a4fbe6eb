package com.dalladex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;
import com.dalladex.R;
import com.dalladex.DallaDexActivity;
import com.dalladex.DallaDexApplication;
import com.dalladex.fragment.DallaDexDialogFragment;

/**
 * A base activity will be used by all the activities in DallaDex.
 */
public class BaseActivity extends Activity {

	/**
	 * The green style is used when this dialog button will pass through some operation.
	 */
	public static final int DIALOG_BUTTON_STYLE_GREEN = 1;
	
	/**
	 * THe red style is used when this dialog button will not pass through some operation.
	 */
	public static final int DIALOG_BUTTON_STYLE_RED = 2;
	
	/**
	 * A tag for the dalladex dialog fragment.
	 */
	private static final String DALLADEX_DIALOG_TAG = "dalladexDialog";
	
	/**
	 * The bundle key for the currently active dialog listener id.
	 */
	private static final String BUNDLE_KEY_LISTENER_ID = "listenenrId";
	
	/**
	 * The dialog fragment shared by the dialogs of this activity.
	 */
	private DallaDexDialogFragment mDialog;
	
	/**
	 * The currently active dialog listener id.
	 */
	private int mDialogListenerId;
	
	/**
	 * The last toast that has been displayed.
	 */
	private Toast mLastToast;
	
	/**
	 * The logger of this activity, created for the activity class.
	 */
	protected final Logger logger;
	
	/**
	 * One shared listener routes the top bar button ids to the matching onBack, onSubmit, onNext
	 * and onCancel hooks.
	 */
	private View.OnClickListener mListener;

	public BaseActivity() {
		// getClass gives the runtime subclass, so each activity logs under its own class.
		logger = LoggerManager.getLogger(getClass());
		
		mListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				case R.id.cancel:
					onCancel();
					break;
				case R.id.back:
					onBack();
					break;
				case R.id.submit:
					onSubmit();
					break;
				case R.id.next:
					onNext();
					break;
				}
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Skipped on recreation so that a rotation does not count as an application start.
		if (savedInstanceState == null) {
            DallaDexApplication app = (DallaDexApplication)getApplicationContext();
            if (!app.isFirstActivityCreated()) {
                app.getApplicationCallbacks().onApplicationStart();
                app.setFirstActivityCreated(true);
            }
        }
		// The start callback runs before super.onCreate, so activation starts before any layout is
		// built.
		super.onCreate(savedInstanceState);
		
		// 获取DallaDexActivity注解所声明的布局、标题及顶部样式，并由TopBarViewCreator生成界面。
		
		DallaDexActivity v = getClass().getAnnotation(DallaDexActivity.class);
		if(v != null) {
			// Without the annotation no content view is set and the subclass must set its own.
			setContentView( TopBarViewCreator.create(this, v.layout(), v.title(), v.flag()));
		}
		
		// 根据顶部样式为对应的按钮注册点击监听器：1返回，4取消，0x10下一步，2提交。
        int flag = v != null ? v.flag() : 0;
        // findViewById returns null when the layout lacks the button, so the flag bits must match
        // the buttons TopBarViewCreator builds.
        if((flag & TopBarViewCreator.FLAG_BACK) !=0) {
        	findViewById(R.id.back).setOnClickListener(mListener);
        }
        if((flag & TopBarViewCreator.FLAG_CANCEL) != 0) {
        	findViewById(R.id.cancel).setOnClickListener(mListener);
        }
        if((flag & TopBarViewCreator.FLAG_NEXT) != 0) {
        	findViewById(R.id.next).setOnClickListener(mListener);
        }
        if((flag & TopBarViewCreator.FLAG_SUBMIT) != 0) {
        	findViewById(R.id.submit).setOnClickListener(mListener);
        }
        // 处理对话框监听器编号。
		if (savedInstanceState != null) {
			// Restored before the fragment lookup so that a dialog kept across recreation can get
			// its listener back.
			mDialogListenerId = savedInstanceState.getInt(BUNDLE_KEY_LISTENER_ID);
		}
		
		// 复用上次所使用的对话框Fragment对象，若不存在则新建一个。
		mDialog = (DallaDexDialogFragment) getFragmentManager().findFragmentByTag(DALLADEX_DIALOG_TAG);
		if (mDialog == null) {
			mDialog = new DallaDexDialogFragment();
		}
		else if (mDialogListenerId > 0) {
			// A restored fragment loses its listener object, so it is looked up again by id; id 0
			// means none was active.
			mDialog.setDialogListener(findDallaDexDialogListener(mDialogListenerId));
		}
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (mDialogListenerId > 0) {
			// Only positive ids are stored, because 0 stands for no listener.
			outState.putInt(BUNDLE_KEY_LISTENER_ID, mDialogListenerId);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Default back handling runs only when the subclass's onBack returns false.
		if (!onBack()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * All the child activities need to override this method for response the back button pressed action.
	 * @return true: the action is handled; false: use the default back behaviour.
	 */
	protected boolean onBack() {
		return false;
	}
	
	/**
	 * All the child activities need to override this method for response the submit button pressed action.
	 */
	protected void onSubmit() {}
	
	/**
	 * All the child activities need to override this method for response the next button pressed action.
	 */
	protected void onNext() {}
	
	/**
	 * All the child activities need to override this method for response the cancel button pressed action.
	 */
	protected void onCancel() {}
	
	/**
	 * Exit the application by all the activities.
	 * @param killProcess true: kill the process; false: not yet.
	 */
	protected final void exitApplication(boolean killProcess) {
		Intent intent = new Intent(this, ApplicationExitActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task before
        // ApplicationExitActivity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(ApplicationExitActivity.KILL_PROCESS, killProcess);
        startActivity(intent);
	}

	/**
	 * Show an interactive dialog.  The child activities will control the results from the dialog
	 * by register the dialog listener.
	 * @param title the title of the dialog.
	 * @param message the message of the dialog.
	 * @param positive the positive message of the dialog.
	 * @param positiveStyle the dialog positive button style.
	 * @param negative [OPTIONAL] the message of the negative button.  Not shown when not positive.
	 * @param negativeStyle the dialog negative button style.
	 * @param neutral [OPTIONAL] the message of the neutral button.  Not shown when not positive.
	 * @param neutralStyle the dialog neutral button style.
	 * @param listenerId the dialog listener identifier (positive).
	 */
	protected void showDallaDexDialog(int title, int message, int positive, int positiveStyle, int neutral, int neutralStyle, int negative, int negativeStyle, int listenerId) {
		// only when no dialog is currently shown.
		if (mDialog != null && getFragmentManager().findFragmentByTag(DALLADEX_DIALOG_TAG) == null) {
			// only for a valid listener id.
			if (listenerId > 0) {
				// Does nothing while a dialog with the tag is shown or when listenerId is not
				// positive.
				Resources r = getResources();
				
				// set the dialog content parameters.
				mDialog.setTitle(r.getString(title));
				mDialog.setMessage(r.getString(message));
				
				// set the dialog button parameters and styles.
				mDialog.setPositiveButton((positive > 0) ? r.getString(positive) : null, positiveStyle);
				mDialog.setNeutralButton((neutral > 0) ? r.getString(neutral) : null, neutralStyle);
				mDialog.setNegativeButton((negative > 0) ? r.getString(negative) : null, negativeStyle);
				
				// set the listener for dialog.
				mDialog.setDialogListener(findDallaDexDialogListener(listenerId));
				mDialog.show(getFragmentManager(), DALLADEX_DIALOG_TAG);
				// The id is recorded only after show, so a skipped call keeps the previous id.
				mDialogListenerId = listenerId;
			}
		}
	}
	
	protected DialogListener findDallaDexDialogListener(int listenerId) {
		// Returns null by default; subclasses map their ids to listeners so a restored dialog can
		// still report clicks.
		return null;
	}
	
	/**
	 * If a dalladex dialog is active, then dismiss it.
	 */
	protected void dismissDallaDexDialog() {
		// dismiss the old dialog which is currently active.
		if (mDialog != null && getFragmentManager().findFragmentByTag(DALLADEX_DIALOG_TAG) != null) {
			mDialog.dismiss();
		}
	}
	
	/**
	 * Show a new toast which contains the string text.
	 * @param text the string.
	 * @param duration shows how much time the toast will display.
	 */
	protected void showToast(CharSequence text, int duration) {
		if (mLastToast != null) {
			// The previous toast is cancelled so rapid calls do not queue toasts.
			mLastToast.cancel();
		}
		mLastToast = Toast.makeText(this, text, duration);
		mLastToast.show();
	}
	
	/**
	 * Display a toast with a certain string resource.
	 * @param resId the resource identifier of the string.
	 * @param duration the time that the toast is displayed.
	 */
	protected void showToast(int resId, int duration) {
		if (mLastToast != null) {
			mLastToast.cancel();
		}
		mLastToast = Toast.makeText(this, resId, duration);
		mLastToast.show();
	}
	
	/**
	 * The dialog listener will be used to announce the user interactions.
	 */
	public static interface DialogListener {

		void onPositiveClicked();
		
		void onNeutralClicked();
		
		void onNegativeClicked();
	}
}
