/*
 * Runs an Android Camera and MediaRecorder behind a small state machine that is meant to be driven
 * from the thread that built it. prepare opens the camera, and once the owned SurfaceView reports
 * its surface created, it starts the preview and reaches PREPARED. start then hands the unlocked
 * camera to a new MediaRecorder, and stop and the error paths release the recorder and relock the
 * camera. reset, prepare, start, stop and release first check the calling thread, and all but
 * release also check the current state, logging and returning when a check fails. State changes
 * reach RecorderCallback through setStateInternal and setErrorStateInternal.
 */
package com.telretra.recorder;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telretra.config.Configurations;
import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;

import java.io.File;

/**
 * state transform
 * IDEL->prepare->PREPAREING->SurfaceCreated->PREPARED
 * PREPARED->surfaceChanged->PREPARED
 * PREPARED->start->STARTED
 * STARTED->surfaceChanged->STARTED
 * STARTED->stop->STOPPED
 * STOPPED->surfacechange->STOPPED
 * ANY->release->END
 */
public class Recorder implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener,
		MediaRecorder.OnErrorListener {
	/**
	 * Error codes passed as the message argument of onStateChanged when the state becomes ERROR.
	 */
	public static final String ERROR_OPEN_CAMERA_FAILED = "error_recorder_open_camera_failed";
	public static final String ERROR_PREPARE_MEDIA_RECORDER = "error_prepare_media_recorder";
	public static final String ERROR_UNKNOWN = "error_recorder_unknown";

	private Logger logger = LoggerManager.getLogger(getClass());
	/**
	 * Read only by start; null there means a QUALITY_HIGH profile with the 3GP file format is
	 * built instead.
	 */
	private CamcorderProfile mProfile;
	/**
	 * When this is null, start only logs a warning and goes on recording.
	 */
	private File mOutFile;

	// internal used states
	private RecorderState mState;
	// internal used variables
	private Camera mCamera;
	/**
	 * Set by start and nulled by releaseMediaRecorder, so it is non-null only while a recording is
	 * being set up or running.
	 */
	private MediaRecorder mMediaRecorder;

	private SurfaceView mSurface;
	private Handler mHandler;
	private RecorderCallback mCallback;
	private boolean mSurfaceCreated;
	/**
	 * Whether the camera is locked to this process; lockCamera and unlockCamera read it to skip
	 * calls that would change nothing.
	 */
	private boolean mCameraLocked;
	/**
	 * Captured by the constructor; checkInUIThread rejects calls from other threads, and
	 * runInUiThread posts callbacks to mHandler when off this thread.
	 */
	private Thread mUiThread;
	private Context mContext;

	/**
	 * Must run on a thread with a Looper, since the Handler binds to it. The closing reset skips
	 * its state check because mState is still null, and it sets IDEL.
	 */
	public Recorder(Context context, RecorderCallback callback) {
		mUiThread = Thread.currentThread();
		mHandler = new Handler();
		mContext = context;
		mCallback = callback;
		createSurface();
		reset();
	}

	private void createSurface() {
		mSurface = new SurfaceView(mContext);
		SurfaceHolder holder = mSurface.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registers this object for surfaceCreated, surfaceChanged and surfaceDestroyed, which
		// drive the end of prepare, preview restarts and release.
		holder.addCallback(this);
	}

	/**
	 * Exceptions are logged and swallowed, leaving mCamera unassigned, so prepare detects failure
	 * by checking it for null.
	 */
	private void openCamera(int cameraId) {
		try {
			mCamera = Camera.open(cameraId);
		} catch (Exception e) {
			logger.error("open camera " + cameraId + " failed", e);
		}
	}

	public SurfaceView getSurface() {
		if (mSurface == null)
			createSurface();
		return mSurface;
	}

	public RecorderState getState() {
		return mState;
	}

	/**
	 * Accepted from every state except PREPAREING and END.
	 */
	public void reset() {
		if (!checkInUIThread())
			return;
		// check, skipped on the first reset from the constructor
		if (mState != null
				&& !checkState("reset", new RecorderState[] {
						RecorderState.IDEL,
						RecorderState.PREPARED, RecorderState.STARTED,
						RecorderState.STOPPED, RecorderState.ERROR }))
			return;
		releaseMediaRecorder();
		// The camera is taken back from any MediaRecorder before it is released.
		lockCamera();
		releaseCamera();
		setStateInternal(RecorderState.IDEL);
	}

	public void prepare(int cameraId) {
		if (!checkInUIThread())
			return;
		// check
		if (!checkState("prepare", new RecorderState[] { RecorderState.IDEL }))
			return;
		// state
		setStateInternal(RecorderState.PREPAREING);
		// number
		int cameraNum = Camera.getNumberOfCameras();
		if (cameraNum <= 0) {
			logger.error("no camera found");
			setErrorStateInternal(ERROR_OPEN_CAMERA_FAILED);
			return;
		}
		// Ids are zero-based: with 2 cameras, id 1 passes, but id 2 fails because 2 > 2 - 1.
		if (cameraId > cameraNum - 1) {
			logger.error("invalid camera id: " + cameraId
					+ ", total camera number is " + cameraNum);
			setErrorStateInternal(ERROR_OPEN_CAMERA_FAILED);
			return;
		}
		openCamera(cameraId);
		if (mCamera == null) {
			setErrorStateInternal(ERROR_OPEN_CAMERA_FAILED);
			return;
		}
		// Camera.open returns the camera already locked to the caller.
		mCameraLocked = true;
		// surface
		if (mSurfaceCreated)
			prepareFinish();
	}

	/**
	 * Reached from prepare or from surfaceCreated, whichever of the two happens second.
	 */
	private void prepareFinish() {
		try {
			mCamera.setPreviewDisplay(mSurface.getHolder());
			mCamera.startPreview();
		} catch (Exception e) {
			logger.error("error setting camera preview ", e);
			setErrorStateInternal(ERROR_OPEN_CAMERA_FAILED);
			return;
		}
		setStateInternal(RecorderState.PREPARED);
	}

	public void setProfile(CamcorderProfile profile) {
		// set in start method
		mProfile = profile;
	}

	public void setOutFile(File outFile) {
		mOutFile = outFile;
	}

	/**
	 * Only from PREPARED. The MediaRecorder is set up in the order Android requires: camera,
	 * sources, profile, output file, preview, prepare, start.
	 */
	public void start() {
		if (!checkInUIThread())
			return;
		// check
		if (!checkState("start", new RecorderState[] { RecorderState.PREPARED }))
			return;
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setOnInfoListener(this);
		mMediaRecorder.setOnErrorListener(this);

		// Step 1: Unlock and set camera to MediaRecorder
		unlockCamera();
		// The camera was unlocked on the previous line so that the MediaRecorder can use it.
		mMediaRecorder.setCamera(mCamera);

		// Step 2: set audio and video sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: profile
		if (mProfile != null) {
			mMediaRecorder.setProfile(mProfile);
		} else {
			logger.info("use default profile for recorder");
			CamcorderProfile profile = CamcorderProfile
					.get(CamcorderProfile.QUALITY_HIGH);
			// Only the container format is overridden; every other setting comes from the
			// QUALITY_HIGH profile.
			profile.fileFormat = MediaRecorder.OutputFormat.THREE_GPP;
			mMediaRecorder.setProfile(profile);
		}
		if (mOutFile != null)
			mMediaRecorder.setOutputFile(mOutFile.getAbsolutePath());
		else
			logger.warn("no out file specified for recorder");
		// Step 5: Set the preview output
		mMediaRecorder.setPreviewDisplay(mSurface.getHolder().getSurface());
		// Step 6: Prepare configured MediaRecorder
		try {
			mMediaRecorder.prepare();
		} catch (Exception e) {
			logger.error(
					"error preparing MediaRecorder",
					e);
			// The camera stays open but is relocked to this process, so reset can still release
			// it.
			releaseMediaRecorder();
			lockCamera();
			setErrorStateInternal(ERROR_PREPARE_MEDIA_RECORDER);
			return;
		}
		try {
			mMediaRecorder.start();
		} catch (Exception e) {
			logger.error(
					"error starting MediaRecorder",
					e);
			releaseMediaRecorder();
			lockCamera();
			setErrorStateInternal(ERROR_PREPARE_MEDIA_RECORDER);
			return;
		}
		setStateInternal(RecorderState.STARTED);
	}

	/**
	 * After a successful stop the state is STOPPED, which start does not accept; another recording
	 * needs reset and then prepare.
	 */
	public void stop() {
		if (!checkInUIThread())
			return;
		// check
		if (!checkState("stop", new RecorderState[] { RecorderState.STARTED }))
			return;
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			// A stop before any data was recorded fails, and leaves no valid file.
			logger.error("error stopping MediaRecorder", e);
			releaseMediaRecorder();
			lockCamera();
			setErrorStateInternal(ERROR_UNKNOWN);
			return;
		}
		releaseMediaRecorder();
		lockCamera();
		setStateInternal(RecorderState.STOPPED);
	}

	/**
	 * No state check, so this works from any state. Every resource is null-checked, so a repeated
	 * call releases nothing and, since the state is already END, sends no callback.
	 */
	public void release() {
		if (!checkInUIThread())
			return;
		releaseMediaRecorder();
		lockCamera();
		releaseCamera();
		
		setStateInternal(RecorderState.END);
	}

	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			// Listeners are cleared first, so no onInfo or onError arrives for a recorder being
			// torn down.
			mMediaRecorder.setOnInfoListener(null);
			mMediaRecorder.setOnErrorListener(null);
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	private void lockCamera() {
		try {
			if (mCamera != null && !mCameraLocked) {
				mCamera.lock();
				mCameraLocked = true;
				logger.info("lock camera");
			}
		} catch (RuntimeException e) {
			logger.error("lock camera failed", e);
			// DEBUG builds rethrow. Otherwise the failure is only logged and mCameraLocked keeps
			// its old value.
			if (Configurations.DEBUG)
				throw e;
		}
	}

	private void unlockCamera() {
		try {
			if (mCamera != null && mCameraLocked) {
				mCamera.unlock();
				mCameraLocked = false;
				logger.info("unlock camera");
			}
		} catch (RuntimeException e) {
			logger.error("unlock camera failed", e);
			if (Configurations.DEBUG)
				throw e;
		}
	}

	private void setStateInternal(final RecorderState state) {
		if (state == RecorderState.ERROR) {
			setErrorStateInternal(null);
		} else {
			// Callbacks fire only on a real change, so STOPPED to STOPPED notifies nothing.
			if (mState != state) {
				mState = state;
				runInUiThread(new Runnable() {
					public void run() {
						mCallback.onStateChanged(state, null);
					}
				});
			}
		}
	}

	/**
	 * Unlike setStateInternal, this notifies every time, even when already in ERROR. A null code
	 * is reported as ERROR_UNKNOWN.
	 */
	private void setErrorStateInternal(final String errorCode) {
		mState = RecorderState.ERROR;
		runInUiThread(new Runnable() {
			public void run() {
				// A posted runnable reads mState when it runs, not when it was posted.
				mCallback.onStateChanged(mState,
						errorCode == null ? ERROR_UNKNOWN
								: errorCode);
			}
		});
	}

	private boolean checkState(final String methodName,
			final RecorderState[] availableStates) {
		for (RecorderState s : availableStates) {
			if (s == mState)
				return true;
		}
		logger.warn(methodName
				+ " must not be called in state <" + mState
				+ ">");
		return false;
	}

	/**
	 * Returns false quietly outside DEBUG; DEBUG builds throw instead.
	 */
	private boolean checkInUIThread() {
		Thread currentThread = Thread.currentThread();
		if (currentThread == mUiThread)
			return true;
		if (Configurations.DEBUG)
			throw new RuntimeException(
					"function is not called in ui thread !");
		return false;
	}

	/**
	 * Callbacks run inline on the UI thread and are posted otherwise, so RecorderCallback is always
	 * invoked on that thread.
	 */
	private void runInUiThread(Runnable r) {
		Thread currentThread = Thread.currentThread();
		if (currentThread != mUiThread)
			mHandler.post(r);
		else
			r.run();
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extras) {
		logger.info("error while recording: what -> "
				+ what + ", extra -> " + extras);
		// An asynchronous recorder failure gets the same teardown as a failed start.
		releaseMediaRecorder();
		lockCamera();
		setErrorStateInternal(ERROR_UNKNOWN);
	}

	// info
	@Override
	public void onInfo(MediaRecorder mr, int what, int extras) {
		switch (what) {
		case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
			releaseMediaRecorder();
			lockCamera();
			setErrorStateInternal(ERROR_UNKNOWN);
			break;
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			// The callback runs before stop, so it still sees STARTED; stop then moves to STOPPED,
			// or to ERROR if stopping fails.
			mCallback.onMaxDurationReached();
			stop();
			break;
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
			mCallback.onMaxFileSizeReached();
			stop();
			break;
		}
	}

	// surface
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag lets a later prepare finish at once, since the surface already exists.
		mSurfaceCreated = true;
		// Finishes a prepare that opened the camera before the surface existed.
		if (mCamera != null && mState == RecorderState.PREPAREING) {
			prepareFinish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// restart preview on the changed surface
		if (mSurface != null
				&& mCamera != null
				&& (mState == RecorderState.PREPARED
						|| mState == RecorderState.STARTED || mState == RecorderState.STOPPED)) {
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				logger.error(
						"error stopping camera preview", e);
				releaseMediaRecorder();
				setErrorStateInternal(Recorder.ERROR_OPEN_CAMERA_FAILED);
				return;
			}
			// Step 5: Set the preview output
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (Exception e) {
				logger.error(
						"error starting camera preview", e);
				releaseMediaRecorder();
				setErrorStateInternal(Recorder.ERROR_OPEN_CAMERA_FAILED);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
		// After END, reset and prepare both refuse to run, so this Recorder cannot record again
		// once its surface is destroyed.
		release();
	}
}
