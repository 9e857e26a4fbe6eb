package com.telretra.recorder;

/**
 * callback methods will be called in ui thread.
 */
public interface RecorderCallback {
	/**
	 * message is null for normal transitions and an error code string when state is ERROR.
	 */
	void onStateChanged(RecorderState state, String message);
	void onRecordTimeChanged(int time);
	void onMaxDurationReached();
	void onMaxFileSizeReached();
}
