/*
 * An Android service that turns a list of video and image clips, with optional voices and music,
 * into one output file through the DallaDexExe native converter. A client first calls schedule,
 * then starts the service; onStartCommand builds a ConvertTask on a single-thread executor. The
 * task renders each image clip into a 640x480 JPEG with a blurred background, fills parallel
 * per-clip arrays and passes them to the converter's apply. While a callback is attached, a
 * ProgressMonitor thread polls the converter and posts progress to the UI thread and the
 * notification. When no client is bound, the service goes foreground and keeps the outcome in
 * mResult, which setCallback replays to the next client that presents the current counter.
 */
package com.dalladex.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.telretra.Token;
import com.telretra.TokenTask;
import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;
import com.telretra.util.BitmapUtil;
import com.bravatro.DallaDexExe;
import com.dalladex.R;
import com.dalladex.activity.WelcomeActivity;
import com.dalladex.edit.EffectType;
import com.dalladex.edit.MusicFactory;
import com.dalladex.service.ConvertParameters.Clip;
import com.dalladex.service.ConvertParameters.Effect;
import com.dalladex.service.ConvertParameters.ImageClip;
import com.dalladex.service.ConvertParameters.ImageClip.TextInfo;
import com.dalladex.service.ConvertParameters.Music;
import com.dalladex.service.ConvertParameters.Transitions;
import com.dalladex.service.ConvertParameters.VideoClip;
import com.dalladex.service.ConvertParameters.Voice;
import com.dalladex.util.FileUtil;
import com.dalladex.view.TextBubble;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ConvertService extends Service {
	private final Logger logger = LoggerManager.getLogger(ConvertService.class);

	private static final String PREFERENCE_NAME = "ConvertService_pref";
	/**
	 * Passed to startForeground on every notification update, so each update replaces the same
	 * notification.
	 */
	private static final int NOTIFICATION_ID_RUNNING = 10000;

	/**
	 * Result codes are stored in mResult only when no callback is attached; 0 means nothing is
	 * pending.
	 */
	public static final byte RESULT_COMPLETE = 1;
	public static final byte RESULT_CANCELLED = 2;
	public static final byte RESULT_ERROR = 3;

	/**
	 * Fixed output frame; it sizes both working bitmaps and is the target rectangle of every
	 * image-to-frame matrix.
	 */
	private static final RectF sVideoBound = new RectF(0, 0, 640, 480);

	public interface ConvertCallback {
		void onConvertStart();

		/**
		 * index is the clip the converter reports as current, and percent is that clip's own
		 * progress.
		 */
		void onConvertProgress(Clip[] clips, int index, int percent);

		void onConvertCancel();

		void onConvertComplete();

		void onConvertError();
	}

	/**
	 * Shared by all drawing; filtering and dithering smooth the scaled bitmaps.
	 */
	private static Paint sPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	/**
	 * mCallback inside this task is the service's field, so the constructor and setCallback write
	 * the callback shared with the service.
	 */
	public class ConvertTask extends TokenTask<Void, int[], File> {
		private Context mContext;
		private File mOutFile;
		private ConvertParameters mParams;
		private boolean mIncludeAudio;
		private DallaDexExe mExecutor;

		/**
		 * Volatile because the UI thread (setCallback, onCancelled) and the background thread
		 * (doInBackground and its finally) both set and clear it.
		 */
		private volatile ProgressMonitor mProgressMonitor = null;

		private boolean mError = false;

		/**
		 * Created in doInBackground before the clip loop, reused for every image clip, and
		 * released in its finally block.
		 */
		private RenderScript mRenderScript;
		private ScriptIntrinsicBlur mBlur;
		private Bitmap mFinalBitmap;
		private Bitmap mTempBitmap;

		public ConvertTask(Context context, ConvertParameters params,
				ConvertCallback callback, boolean includeAudio, File outFile) {
			mContext = context;
			mParams = params;
			mCallback = callback;
			mIncludeAudio = includeAudio;
			mOutFile = outFile;
			mExecutor = new DallaDexExe();
		}

		@Override
		protected Token createToken() {
			// The token is created non-interruptible; cancelling it also stops the native
			// converter.
			return new ConvertTaskToken(this, false);
		}

		private class ConvertTaskToken extends Token {
			public ConvertTaskToken(AsyncTask<?, ?, ?> task, boolean interruptable) {
				super(task, interruptable);
			}

			@Override
			public void cancel() {
				super.cancel();
				mExecutor.cancel();
			}
		}

		/**
		 * Polls the converter every 500 ms after a 1 s start delay, until shutdown sets mStop.
		 */
		private class ProgressMonitor extends Thread {
			private volatile boolean mStop;
			private int mLastProgress;
			private Clip[] mClips;

			public ProgressMonitor(Clip[] clips) {
				mClips = clips;
			}

			@Override
			public void run() {
				logger.debug(">>>>>>>>>>> ProgressMonitor start");
				try {
					// An interrupt during either sleep is swallowed; the loop condition then sees
					// mStop and ends.
					Thread.sleep(1000);
				} catch(InterruptedException ex) {
				}
				while (!mStop) {
					int index = mExecutor.current();
					int progress = mExecutor.progress();
					runInUiThread(new Runnable() {
						@Override
						public void run() {
							// This check runs on the UI thread, so an update queued just before
							// shutdown() is dropped instead of reaching a callback that may
							// already be detached.
							if (mStop)
								return;
							if (mCallback != null)
								mCallback.onConvertProgress(mClips, index, progress);
							// Overall percent is finished clips plus the current clip's share,
							// e.g. 4 clips, index 1, progress 50: 25 + 12.5 = 37.5, cast to 37.
							int totalProgress = (int) (index * 100f / mClips.length + 1f / mClips.length * progress);
							// The notification is refreshed only on a gain of more than 10 points
							// or on reaching 100, capped at 100; after 20, a total of 31 updates
							// it and 30 does not.
							if (totalProgress - mLastProgress > 10 || totalProgress >= 100) {
								logger.debug(totalProgress + "");
								updateNotification(totalProgress > 100 ? 100 : totalProgress);
								mLastProgress = totalProgress;
							}
						}
					});
					try {
						Thread.sleep(500);
					} catch(InterruptedException ex) {
					}
				}
				logger.debug("<<<<<<<<<<<< ProgressMonitor stop");
			}

			public void shutdown() {
				mStop = true;
				// The interrupt wakes the sleeping thread so it stops without waiting out its
				// sleep.
				interrupt();
			}
		}

		public void setCallback(ConvertCallback callback) {
			// Passing the current callback changes nothing; otherwise the monitor is stopped on
			// detach and started on attach, so progress is polled only while someone listens.
			if (mCallback == callback) {
				return;
			}

			mCallback = callback;
			if (mCallback == null && mProgressMonitor != null) {
				mProgressMonitor.shutdown();
				mProgressMonitor = null;
			} else if (mCallback != null && mProgressMonitor == null) {
				mProgressMonitor = new ProgressMonitor(mParams.getClips());
				mProgressMonitor.start();
			}
		}

		/**
		 * Returns the path of a rendered temp JPEG, or null when the image bounds cannot be read
		 * or saving fails; the caller then uses the original file.
		 */
		private String createFileForImageClip(ImageClip imageClip) throws IOException {
			String result = null;

			Canvas canvas = new Canvas();
			Matrix mat = new Matrix();

			Options opt = new Options();
			// A bounds-only decode gives the size without loading pixels; a non-positive width or
			// height means the file could not be decoded.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageClip.getInfo().location, opt);
			if (opt.outWidth > 0 && opt.outHeight > 0) {
				Rect region = imageClip.getCropRect();
				// A missing or empty crop uses the whole image.
				if (region == null || region.isEmpty()) {
					region = new Rect(0, 0, opt.outWidth, opt.outHeight);
				}
				int rotation = imageClip.getRotation();
				// The sample size is computed from the decoded region; a 90 or 270 degree rotation
				// swaps its width and height.
				boolean fixRotate = (rotation % 180 != 0);
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imageClip.getInfo().location, false);
				float sampleRate = BitmapUtil.findScaleRate((int) sVideoBound.width(), (int) sVideoBound.height(), 
						fixRotate ? region.height() : region.width(), fixRotate ? region.width() : region.height(), false);
				// The scale needed to fit the region into the 640x480 frame becomes the sample
				// size, so the region decodes close to frame size.
				opt.inSampleSize = BitmapUtil.calculateInSampleSize(sampleRate, false);
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				opt.inMutable = true;
				opt.inJustDecodeBounds = false;
				Bitmap imageBitmap = decoder.decodeRegion(region, opt);
				// The decoder serves one region only, so it is recycled right after decoding.
				decoder.recycle();
				RectF imageBitmapRectF = new RectF(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
				// First pass: the image is stretched (FILL) over the whole temp bitmap, then
				// blurred into mFinalBitmap as the background; this rewrites every pixel, so
				// reusing the bitmaps across clips leaves no trace of the previous clip.
				canvas.setBitmap(mTempBitmap);
				getMatrixImageToVideo(mat, imageBitmapRectF, rotation, true);
				canvas.drawBitmap(imageBitmap, mat, sPaint);
				Allocation tmpIn = Allocation.createFromBitmap(mRenderScript, mTempBitmap);
		        Allocation tmpOut = Allocation.createFromBitmap(mRenderScript, mFinalBitmap);
		        // 25 is the largest radius ScriptIntrinsicBlur accepts.
		        mBlur.setRadius(25f);
		        mBlur.setInput(tmpIn);
		        mBlur.forEach(tmpOut);
		        tmpOut.copyTo(mFinalBitmap);
				canvas.setBitmap(mFinalBitmap);
				// Second pass: CENTER keeps the aspect ratio and draws the sharp image over the
				// blurred bars; the matrix stays on the canvas for the text step.
				getMatrixImageToVideo(mat, imageBitmapRectF, rotation, false);
				canvas.concat(mat);
				canvas.drawBitmap(imageBitmap, 0, 0, sPaint);
				
				// now render text
				TextInfo[] textInfos = imageClip.getTextInfos();
				if (textInfos != null && textInfos.length > 0) {
					// In image coordinates after the concat, this keeps text from spilling onto
					// the blurred bars.
					canvas.clipRect(new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()));
					// Text positions are in original-image coordinates, so the crop region maps
					// onto the decoded bitmap: a region with left 400 and width 2000 decoded to
					// width 500 maps x=400 to 0 and x=2400 to 500.
					mat.setRectToRect(
							new RectF(region.left, region.top, region.right, region.bottom), imageBitmapRectF,
							ScaleToFit.FILL);
					canvas.concat(mat);
					for(int j = 0; j < textInfos.length; j++) {
						TextBubble tb = TextBubble.fromTextInfo(textInfos[j]);
						// Each bubble is attached to the service context only for the time of its
						// draw.
						tb.onAddToContext(ConvertService.this);
						tb.draw(canvas, sPaint, false, null, null);
						tb.onRemoveFromContext();
					}
				}
				File file = FileUtil.newTempFile("img_tb_" + System.currentTimeMillis() + ".jpg", true, true);
				boolean success = BitmapUtil.saveToFile(mFinalBitmap, CompressFormat.JPEG, 100, file);
				// Only the decoded image is recycled; mFinalBitmap is kept for the next clip and
				// recycled in doInBackground's finally.
				imageBitmap.recycle();
				
				result = success ? file.getAbsolutePath() : null;
			}
	
			return result;
		}

		/**
		 * startPos is where the image lies after rotating about the origin, so preRotate followed
		 * by the rect mapping lands it inside the frame; e.g. at 90 degrees a w x h image occupies
		 * x in [-h, 0] and y in [0, w].
		 */
		private void getMatrixImageToVideo(Matrix mat, RectF imageRect, int rotation, boolean isTempBitmap) {
			mat.reset();
			RectF startPos = new RectF();
			// Normalizes negative angles, e.g. -90 becomes 270.
			rotation %= 360;
			if (rotation < 0) {
				rotation += 360;
			}
			if (rotation == 90) {
				startPos.set(-imageRect.height(), 0, 0, imageRect.width());
			} else if (rotation == 180) {
				startPos.set(-imageRect.width(), -imageRect.height(), 0, 0);
			} else if (rotation == 270) {
				startPos.set(0, -imageRect.width(), imageRect.height(), 0);
			} else {
				startPos.set(0, 0, imageRect.width(), imageRect.height());
			}
			// FILL stretches to the whole frame for the background; CENTER fits inside it and
			// keeps the aspect ratio.
			mat.setRectToRect(startPos, sVideoBound, isTempBitmap ? ScaleToFit.FILL : ScaleToFit.CENTER);
			mat.preRotate(rotation);
		}

		@Override
		protected File doInBackground(Void... params) {
			try {
				if (mOutFile == null) {
					logger.warn("output file is null");
					mError = true;
					return null;
				}

				// Delete and recreate so any earlier content of the output is discarded.
				mOutFile.delete();
				mOutFile.createNewFile();

				Clip[] clips = mParams.getClips();
				// An empty clip list is an error; it also keeps transDurs[0] below from failing on
				// a zero-length array.
				if (clips.length == 0) {
					mError = true;
					return null;
				}

				boolean hasMusic = false;
				boolean hasVoices = false;
				String[] voicePaths = null;
				int[] voiceScales = null;
				int[] voiceStarts = null;
				int musicScale = 0;
				Music music = null;
				if (mIncludeAudio) {
					music = mParams.getMusic();
					hasMusic = (music != null && music.hasMusic());

					Voice[] voices = mParams.getVoices();
					hasVoices = (voices != null && voices.length > 0);
					voicePaths = new String[voices.length];
					voiceScales = new int[voices.length];
					voiceStarts = new int[voices.length];
					for(int i = 0; i < voices.length; i++) {
						voicePaths[i] = voices[i].getFile().getAbsolutePath();
						// When voices and music are both present, each volume is halved, e.g.
						// voice 80 becomes 40 and music 60 becomes 30.
						voiceScales[i] = hasMusic ? (voices[i].getVolume() / 2) : voices[i].getVolume();
						voiceStarts[i] = voices[i].getStart();
					}
					if (hasMusic) {
						musicScale = hasVoices ? (music.getVolume() / 2) : music.getVolume();
					}
				}

				Effect effect = mParams.getEffect();
				EffectType effectType = effect == null ? EffectType.NONE : effect.getEffectType();

				// Parallel arrays indexed by clip; -1 in the four crop arrays, as set below for
				// every clip.
				String[] filePaths = new String[clips.length];
				int[] imageDurs = new int[clips.length];
				int[] rotateAngles = new int[clips.length];
				int[] videoStarts = new int[clips.length];
				int[] videoDurs = new int[clips.length];
				int[] lefts = new int[clips.length];
				int[] tops = new int[clips.length];
				int[] widths = new int[clips.length];
				int[] heights = new int[clips.length];
				
				mRenderScript = RenderScript.create(ConvertService.this);
				 mBlur = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
		         mFinalBitmap =
		                Bitmap.createBitmap((int)sVideoBound.width(), (int)sVideoBound.height(),
		                        Bitmap.Config.ARGB_8888);
		         mTempBitmap =
		                    Bitmap.createBitmap((int)sVideoBound.width(), (int)sVideoBound.height(),
		                            Bitmap.Config.ARGB_8888);

				int i = 0;
				for (; i < clips.length; i++) {
					if (clips[i] instanceof VideoClip) {
						VideoClip vc = (VideoClip) clips[i];
						filePaths[i] = vc.getInfo().location;
						// Dividing by 1000 truncates, e.g. 2500 becomes 2.
						videoStarts[i] = (int) (vc.getStart() / 1000);
						videoDurs[i] = (int) (vc.getClippedDuration() / 1000);
						rotateAngles[i] = 0;
						imageDurs[i] = 0;
						heights[i] = widths[i] = tops[i] = lefts[i] = -1;
					} else if (clips[i] instanceof ImageClip) {
						ImageClip ic = (ImageClip) clips[i];
						// A clip's own positive duration wins over the shared image time; both are
						// divided by 1000.
						imageDurs[i] = ic.getDuration() > 0 ? (ic.getDuration() / 1000) : (mParams.getImageTime() / 1000) ;
						rotateAngles[i] = 0;
						videoDurs[i] = 0;
						videoStarts[i] = 0;
						filePaths[i] = ic.getInfo().location;
						heights[i] = widths[i] = tops[i] = lefts[i] = -1;
						
						// render the cropped and rotated image with blurred background and texts into a temp file
						filePaths[i] = createFileForImageClip(ic);
						if (filePaths[i] == null) {
							filePaths[i] = ic.getInfo().location;
						}

						// Checked after each image render so a cancel stops before the native
						// call.
						if (isCancelled()) {
							return null;
						}
					}
				}

				Transitions trans = mParams.getTransitions();
				int[] tranSeq = mParams.getTransitionSequences();
				// Slot 0 stays 0 because nothing precedes the first clip; tranSeq must hold
				// exactly clips-1 entries or all transitions are zero. With 3 clips and tranSeq
				// {5, 0}: sequences {0, 5, 0}, durations {0, d, 0}, with d the transition duration
				// / 1000, or 2 when there are no transitions.
				int[] transDurs = new int[clips.length];
				int[] transSeqs = new int[transDurs.length];
				transDurs[0] = 0;
				transSeqs[0] = 0;
				if (tranSeq.length == transDurs.length - 1) {
					for(i = 1; i < transSeqs.length; i++) {
						transSeqs[i] = tranSeq[i - 1];
						if (transSeqs[i] == 0) {
							transDurs[i] = 0;
						} else {
							transDurs[i] = (trans == null) ?
									2 : trans.getDuration() / 1000;
						}
					}
				} else {
					for(i = 1; i < transSeqs.length; i++) {
						transSeqs[i] = 0;
						transDurs[i] = 0;						
					}
				}

				// In dynamic mode each image clip gets 10000 added to its sequence (5 becomes
				// 10005) and its duration moves from imageDurs to videoDurs.
				if (mParams.isDynamicImage()) {
					for(i = 0; i < clips.length; i++) {
						if (clips[i] instanceof ImageClip) {
							transSeqs[i] += 10000;
							videoDurs[i] = imageDurs[i];
							imageDurs[i] = 0;
						}
					}
				}

				// Without a callback the monitor is started later, when setCallback attaches one.
				if (mCallback != null) {
					mProgressMonitor = new ProgressMonitor(mParams.getClips());
					mProgressMonitor.start();
				}

				if (isCancelled()) {
					return null;
				}

				// Without voices, empty arrays are passed; without music, the music path is null
				// and musicScale stays 0.
				mExecutor.apply(mOutFile.getAbsolutePath(), effectType.getValue(),
						filePaths, rotateAngles, videoStarts, videoDurs, transSeqs, transDurs, imageDurs,
						lefts, tops, widths, heights, hasVoices || hasMusic,
						hasVoices ? voicePaths : new String[0],
								hasVoices ? voiceScales : new int[0],
										hasVoices ? voiceStarts : new int[0],
												hasMusic ? MusicFactory.getMusicPath(music, mContext) : null, musicScale, true);
			} catch(Exception ex) {
				logger.error("converting video error", ex);
				// Any exception, including from rendering or the converter, takes the error path
				// in onPostExecute.
				mError = true;
				return null;
			} finally {
				// The finally runs on every return, including the early ones, so the monitor stops
				// and RenderScript and both bitmaps are released.
				if (mProgressMonitor != null) {
					mProgressMonitor.shutdown();
					mProgressMonitor = null;
				}
				//release renderscript resource
				if (mRenderScript != null) {
					mRenderScript.destroy();
				}
				if (mFinalBitmap != null) {
					mFinalBitmap.recycle();
					mFinalBitmap = null;
				}
				if (mTempBitmap != null) {
					mTempBitmap.recycle();
					mTempBitmap = null;
				}
			}

			return mOutFile;
		}

		@Override
		protected void onPostExecute(File result) {
			// A failed run deletes the partial output and reports to the callback, or stores
			// RESULT_ERROR for a later setCallback.
			if (mError) {
				if (mOutFile != null && mOutFile.exists()) {
					mOutFile.delete();
				}
				if (mCallback != null) {
					mCallback.onConvertError();
				} else {
					mResult = RESULT_ERROR;
				}

				requestServiceFinish();
			} else if (!isCancelled()) {
				if (mCallback != null) {
					mCallback.onConvertComplete();
				} else {
					mResult = RESULT_COMPLETE;
				}
				// Has effect only while the service is foreground.
				ConvertService.this.updateNotification(100);
				requestServiceFinish();
			}
		}

		@Override
		protected void onCancelled() {
			// Runs on the UI thread after cancellation; the partial output is deleted and the
			// outcome reported or stored.
			if (mProgressMonitor != null) {
				mProgressMonitor.shutdown();
				mProgressMonitor = null;
			}
			if (mOutFile != null && mOutFile.exists()) {
				mOutFile.delete();
			}
			if (mCallback != null) {
				mCallback.onConvertCancel();
			} else {
				mResult = RESULT_CANCELLED;
			}
			requestServiceFinish();
		}

		private void requestServiceFinish() {
			// Clearing the task makes isRunning false; a foreground service stays alive to keep
			// mResult until a client rebinds.
			mConvertTask = null;
			releaseWakeLock();
			if (!mIsForeground) {
				stopSelf();
			}			
		}
	}

	private Handler mHandler;

	private volatile ConvertTask mConvertTask;
	private volatile ConvertCallback mCallback;
	private SharedPreferences mSharedPreferences;
	private PowerManager.WakeLock mWakeLock;

	// scheduled conversion
	private boolean mScheduled;
	private ConvertParameters mParams;
	private boolean mIncludeAudio;
	private File mOutFile;
	/**
	 * Holds an outcome not yet delivered; setCallback replays it and resets it to 0.
	 */
	private byte mResult;
	/**
	 * Set when cancel arrives before onStartCommand has started the task; onStartCommand then
	 * reports a cancel without converting.
	 */
	private boolean mRequestCancel;

	// notification
	private boolean mIsForeground;
	private String mNotificationTitle;
	private String mNotificationContentTitle;
	private String mNotificationContentText;
	private StringBuilder mNotificationTextBuilder = new StringBuilder();

    /**
     * Static single-thread executor, so conversions run one at a time, even across service
     * instances.
     */
    private static Executor sExecutor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		mBindCount++;
		return new ConvertServiceBinder(this);
	}

	@Override
	public void onRebind(Intent intent) {
		mBindCount++;
		// A returning client takes over from the notification; if no task is running, the service
		// asks to stop.
		hideNotification();
		if (!isRunning()) {
			stopSelf();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mBindCount--;
		if (mBindCount <= 0 && isRunning()) {
			// No screen is left to take the result: the foreground keeps the service, and the
			// result, until a client binds again.
			showNotification();
		}
		// Returning true lets a later client arrive through onRebind, which hides the notification
		// again.
		return true;	// true: next onRebind will be executed
	}

	private void acquireWakeLock() {
		// A partial wake lock keeps the CPU awake during conversion; the null check stops a second
		// lock being taken.
		if (mWakeLock == null) {
			mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "ConvertService");
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	public void onCreate() {
		logger.info("convert service created >>>>>>>>>>>>>>>>>>>>>>>>>>>>");

		mHandler = new Handler();
		mSharedPreferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		// Bumping the counter on each creation means a counter from an earlier instance never
		// matches getCount.
		getNextCount();

		Resources res = getResources();
		mNotificationTitle = res.getString(R.string.notification_title);
		mNotificationContentTitle = res.getString(R.string.notification_content_title);
		mNotificationContentText = res.getString(R.string.notification_content_text);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only a scheduled job on an idle service starts work; otherwise the service stops, and
		// START_NOT_STICKY keeps it from being restarted after a kill.
		if (!isRunning()) {
			if (!mScheduled) {
				stopSelf();
			} else {
				mResult = 0;
				if (mRequestCancel) {
					if (mCallback != null) {
						mCallback.onConvertCancel();
					} else {
						mResult = ConvertService.RESULT_CANCELLED;
					}
					mScheduled = false;
					mRequestCancel = false;
					stopSelf();
				} else {
					// Built from the fields set by schedule; clearing mScheduled lets the next
					// schedule call be accepted once this task finishes.
					mConvertTask = new ConvertTask(this, mParams, mCallback, mIncludeAudio, mOutFile);

					mScheduled = false;
					acquireWakeLock();
					if (mCallback != null) {
						mCallback.onConvertStart();
					}
                    mConvertTask.executeParallel(sExecutor, (Void[]) null);
				}
			}
		}
		return START_NOT_STICKY;
	}

	private int mBindCount;

	@Override
	public void onDestroy() {
		logger.info("convert service destroyed <<<<<<<<<<<<<<<<<<<<<<<<<<");
		releaseWakeLock();
		mHandler = null;
	}

	public int getCount() {
		return mSharedPreferences.getInt("counter", 0);
	}

	/**
	 * commit writes synchronously, so the new counter is stored before it is returned as a job id.
	 */
	public int getNextCount() {
		int count = getCount();
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("counter", ++count);
		editor.commit();
		return count;
	}

	public void updateNotification(int percent) {
		// Calling startForeground again with the same id replaces the shown notification.
		if (mIsForeground) {	// only update notification in foreground status
			Intent launchIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, 0);

			mNotificationTextBuilder.setLength(0);
			Notification n = new Notification(
					R.drawable.notification, mNotificationTitle, System.currentTimeMillis());
			// A negative percent gives an empty text; otherwise the builder is reset and yields
			// e.g. "<content text> 45%".
			n.setLatestEventInfo(getApplicationContext(), 
					mNotificationContentTitle,
					percent < 0 ? "" : mNotificationTextBuilder.append(mNotificationContentText).append(
							" ").append(percent).append("%"),
							pIntent);
			startForeground(NOTIFICATION_ID_RUNNING, n);
		}
	}

	private void showNotification() {
		if (!mIsForeground) {
			mIsForeground = true;
			updateNotification(-1);
		}
	}

	private void hideNotification() {
		if (mIsForeground) {
			stopForeground(true);
			mIsForeground = false;
		}		
	}

	boolean isRunning() {
		return mConvertTask != null;
	}

	/**
	 * Returns 0 when a job is already scheduled or running or an argument is null; otherwise
	 * returns the new counter, which is the job id for setCallback and cancel.
	 */
	int schedule(
			ConvertCallback callback,
			ConvertParameters params, boolean includeAudio, File outFile) {
		int count = 0;
		if (!mScheduled && !isRunning() && params != null && outFile != null) {
			mParams = params;
			mIncludeAudio = includeAudio;
			mCallback = callback;
			mOutFile = outFile;
			mScheduled = true;
			count = getNextCount();
		}
		return count;
	}

	void setCallback(int counter, ConvertCallback callback) {
		if (getCount() == counter) {
			if (isRunning()) {
				// The task compares the shared field with the new callback before it sets it.
				mConvertTask.setCallback(callback);
			}
			mCallback = callback;
			if (!isRunning() && mCallback != null) {
				// A result stored while no callback was attached is delivered once, then cleared.
				switch (mResult) {
				case RESULT_COMPLETE:
					mCallback.onConvertComplete();
					break;
				case RESULT_CANCELLED:
					mCallback.onConvertCancel();
					break;
				case RESULT_ERROR:
					mCallback.onConvertError();
					break;
				}
				mResult = 0;
			}
		}
	}

	int getCurrentId() {
		return getCount();
	}

	byte getResult() {
		return mResult;
	}

	void cancel(int counter) {
		// Only the current job id is honoured: a pending job is flagged, a running one is
		// cancelled through its token.
		if (getCount() == counter) {
			if (mScheduled) {
				mRequestCancel = true;
			} else if (mConvertTask != null) {
				mConvertTask.getToken().cancel();
			}
		}
	}

	void shutdown() {
		// Acts on the current job without an id check, and also asks the service to stop when a
		// task is running.
		if (mScheduled) {
			mRequestCancel = true;
		} else if (mConvertTask != null) {
			mConvertTask.getToken().cancel();
			stopSelf();
		}
	}

	private void runInUiThread(Runnable r) {
		// After onDestroy clears the handler, posted updates are dropped.
		if (mHandler != null) {
			mHandler.post(r);
		}
	}
}
