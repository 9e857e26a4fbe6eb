package com.dalladex.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.dalladex.fragment.ConvertingDialogFragment;
import com.dalladex.service.ConvertParameters;
import com.dalladex.service.ConvertService;
import com.dalladex.service.ConvertServiceBinder;

import java.io.File;

/**
 * A base activity for the activities that convert videos.  This base activity will bind the
 * convert service, and report the progress of the conversion.
 */
public abstract class ConvertActivity extends BaseActivity {
	
	/**
	 * The bundle key for the last conversion identifier.
	 */
	private static final String BUNDLE_KEY_CONVERT_ID = "convertId";
	/**
	 * Saved with the convert id so getFlag survives recreation.
	 */
	private static final String BUNDLE_KEY_CONVERT_FLAG = "convertFlag";
	
	/**
	 * This is the convert callback that has been delivered to the service.
	 */
	private ConvertService.ConvertCallback mCallback;
	
	/**
	 * The dialog that shows the convert progress.
	 */
	private ConvertingDialogFragment mConvertingDialog;
	
	/**
	 * The tag of the converting dialog fragment.
	 */
	private static final String CONVERT_DIALOG_TAG = "convertDialog";
	
	/**
	 * Indicates the callback has just been reattached to a running conversion.
	 */
	private boolean mResumed;
	
	/**
	 * The currently bounded convert service binder.
	 */
	private ConvertServiceBinder mBinder;
	
	/**
	 * The service connection that will be used to connect to the convert service.
	 */
	private ServiceConnection mConnection;
	
	/**
	 * Whether the convert service is connected.
	 */
	private boolean mBound;
	
	/**
	 * The currently active convert identifier.
	 */
	private int mConvertId;
	
	/**
	 * The customized convert flag value.
	 */
	private int mFlag;
	
	/**
	 * The flag is used to indicate the service availability.
	 */
	private boolean mServiceAvailable;
	
	/**
	 * Constructor.
	 */
	public ConvertActivity() {
		// The connection only tracks the binder; all callback wiring happens in updateBinder.
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				updateBinder(null);
				ConvertActivity.this.mBound = false;
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				ConvertActivity.this.mBound = true;
				updateBinder((ConvertServiceBinder)service);
			}
		};
		mCallback = new ConvertService.ConvertCallback() {
			@Override
			public void onConvertStart() {
				ConvertActivity.this.onConvertStart();
			}
			@Override
			public void onConvertProgress(ConvertParameters.Clip[] clips, int index, int progress) {
				// First progress after reattaching calls onConvertResume once before the normal
				// progress report.
				if (mResumed) {
					onConvertResume();
					mResumed = false;
				}
				ConvertActivity.this.onConvertProgress(clips, index, progress);
			}
			@Override
			public void onConvertComplete() {
				ConvertActivity.this.onConvertComplete();
			}
			@Override
			public void onConvertError() {
				ConvertActivity.this.onConvertError();
			}
			@Override
			public void onConvertCancel() {
				ConvertActivity.this.onConvertCancel();
			}
		};
	}
	
	private void bindConvertService() {
		Intent intent = new Intent(this, ConvertService.class);
		// BIND_AUTO_CREATE creates the service if needed; binding alone does not keep it running
		// after unbinding.
		bindService(intent, mConnection, BIND_AUTO_CREATE);
	}
	
	private void unbindConvertService() {
		if (mBound) {
			unbindService(mConnection);
			// Clearing the binder detaches the callback so the service does not call into a
			// stopped activity.
			updateBinder(null);
			mBound = false;
		}
	}
	
	private void updateBinder(ConvertServiceBinder binder) {
		// Same binder means nothing to do, so the callback is never attached twice.
		if (mBinder != binder) {
			// detach the callback from the old binder and attach it to the new one.
			if (mBinder != null) {
				mBinder.setCallback(mConvertId, null);
			}
			mBinder = binder;
			if (mBinder != null && mConvertId > 0) {
				// Reattaches only when the service is still running the same id; otherwise the
				// saved id is stale and reset to 0.
				if (mBinder.getCurrentId() == mConvertId) {
					mBinder.setCallback(mConvertId, mCallback);
					mResumed = true;
				}
				else {
					mConvertId = 0;
				}
			}
			if (mBinder != null) {
				mServiceAvailable = true;
				// Called on every new binder; onConvertServiceUnavailable is never called from
				// here.
				onConvertServiceAvailable();
			}
			else {
				mServiceAvailable = false;
			}
		}
	}
	
	protected void onConvertServiceAvailable() {
	}
	
	protected void onConvertServiceUnavailable() {
	}
	
	protected boolean isConvertServiceAvailable() {
		return mServiceAvailable;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// restore the convert identifier and flag.
		if (savedInstanceState != null) {
			// Missing keys fall back to 0, which means no conversion and no flag.
			mConvertId = savedInstanceState.getInt(BUNDLE_KEY_CONVERT_ID,0);
			mFlag = savedInstanceState.getInt(BUNDLE_KEY_CONVERT_FLAG,0);
		}
		
		// reuses the progress dialog.
		mConvertingDialog = (ConvertingDialogFragment)getFragmentManager().findFragmentByTag(CONVERT_DIALOG_TAG);
		if (mConvertingDialog == null) {
			mConvertingDialog = new ConvertingDialogFragment();
			// Not cancelable by touch or back; cancellation goes through its listener.
			mConvertingDialog.setCancelable(false);
		}
		else {
			// A restored fragment loses its listener, so the subclass supplies it again.
			mConvertingDialog.setOnConvertingCancelledListener(restoreConvertingDialogCancelledListener());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// bind the convert service.
		bindConvertService();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// unbind the convert service.
		unbindConvertService();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// store the convert identifier so that the progress dialog can resume when the
		// activity resumes to the top.
		if (mConvertId > 0) {
			// Saved only when positive, since 0 means no conversion.
			outState.putInt(BUNDLE_KEY_CONVERT_ID, mConvertId);
		}
		if (mFlag > 0) {
			outState.putInt(BUNDLE_KEY_CONVERT_FLAG, mFlag);
		}
	}
	
	protected abstract void onConvertStart();
	
	protected abstract void onConvertCancel();
	
	protected abstract void onConvertError();
	
	protected abstract void onConvertResume();
	
	protected abstract void onConvertProgress(ConvertParameters.Clip[] clips, int index, int progress);
	
	protected abstract void onConvertComplete();
	
	/**
	 * Check if a conversion is currently in progress.
	 * @return true: in progress; false: not yet.
	 */
	protected boolean isConverting() {
		// Needs all three: a bound binder, a running service and an id this activity scheduled.
		return mBinder != null && mBinder.isRunning() && mConvertId > 0;
	}
	
	/**
	 * Schedule a convert operation.
	 * @param parameters the conver parameters.
	 * @param includeAudio whether the audio is included.
	 * @param output the output.
	 * @return true: prepared; false: not.
	 */
	protected boolean prepareConvert(ConvertParameters parameters, boolean includeAudio, File output, int flag) {
		boolean prepared = false;
		// Scheduling is refused while unbound, while another conversion runs, or with null
		// parameters.
		if (mBinder != null && !mBinder.isRunning() && parameters != null) {
			// A non-positive id from schedule means scheduling failed; mConvertId then holds that
			// value and isConverting stays false.
			mConvertId = mBinder.schedule(mCallback, parameters, includeAudio, output);
			if (mConvertId > 0) {
				mFlag = flag;
				prepared = true;
				// Started as well as bound, so the conversion can go on after onStop unbinds.
				startService(new Intent(this, ConvertService.class));
			}
		}
		return prepared;
	}
	
	/**
	 * Cancel the current convert operation.
	 * @return true: cancelled; false: no conversion in progress.
	 */
	protected boolean cancelConvert() {
		boolean cancelled = false;
		if (isConverting()) {
			// Returns true once the cancel request is sent; the outcome arrives through
			// onConvertCancel.
			mBinder.cancel(mConvertId);
			cancelled = true;
		}
		return cancelled;
	}
	
	protected int getFlag() {
		return mFlag;
	}

	protected ConvertingDialogFragment.OnConvertingCancelledListener restoreConvertingDialogCancelledListener() {
		return null;
	}	
	
	/**
	 * Show the converting dialog.
	 * @param listener the listener to notify the cancellation event.  You should override the
	 *        method <code>restoreConvertingDialogCancelledListener</code> to restore the listener
	 *        when the activity is resumed.
	 * @param text the text that will be displayed when the dialog is shown.
	 */
	protected void showConvertingDialog(ConvertingDialogFragment.OnConvertingCancelledListener listener, String text) {
		// only when the converter dialog doesn't shown.
		if (mConvertingDialog != null && getFragmentManager().findFragmentByTag(CONVERT_DIALOG_TAG) == null) {
			// The listener is set only when the dialog is shown here, but the title below is
			// always updated.
			mConvertingDialog.setOnConvertingCancelledListener(listener);
			mConvertingDialog.show(getFragmentManager(), CONVERT_DIALOG_TAG);
		}
		// set the text
		if (mConvertingDialog != null) {
			mConvertingDialog.setTitle(text);
		}
	}
	
	/**
	 * Set the percentage for converting dialog.
	 * @param percent the converting progress in percent.
	 */
	protected void setConvertingDialogProgress(int percent) {
		if (mConvertingDialog != null) {
			// Has an effect only while the dialog is shown; the fragment object persists either
			// way.
			mConvertingDialog.setPercent(percent);
		}
	}
	
	/**
	 * If the converting dialog is active, then dismiss it.
	 */
	protected void dismissConvertingDialog() {
		if (mConvertingDialog != null && getFragmentManager().findFragmentByTag(CONVERT_DIALOG_TAG) != null) {
			mConvertingDialog.dismiss();
		}
	}
}
