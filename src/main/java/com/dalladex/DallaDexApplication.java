package com.dalladex;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.telretra.cache.CacheManager;
import com.telretra.log.FileAppender;
import com.telretra.log.LogCatAppender;
import com.telretra.log.LogLevel;
import com.telretra.log.LoggerManager;
import com.telretra.log.SimpleFormatter;
import com.telretra.net.NetworkUtil;
import com.telretra.store.StorageManager;
import com.dalladex.util.Activator;
import com.dalladex.util.FileUtil;

import java.io.File;

public class DallaDexApplication extends Application {

	private ApplicationCallbacks mCallbacks;
	private boolean mFirstActivityCreated;

	public DallaDexApplication() {
		// Created in the constructor, so callbacks already exist before onCreate and before any
		// activity asks for them.
		mCallbacks = new ApplicationCallbacksImpl();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// initialize the logger.
		LoggerManager manager = LoggerManager.initiate(getApplicationContext());
		
		// initialize the file storage manager.
		StorageManager.initiate(this);
		
		// The logger and storage manager are initiated first because the crash appender below
		// needs a storage path.
		manager.setGlobalTag("DALLADEX");
		if (Configurations.DEVELOPMENT) {
			// display all the log message when developing this application.
			manager.setLevel(LogLevel.TRACE);
			
			// initialize the logcat appender.
			LogCatAppender logCatAppender = new LogCatAppender();
			logCatAppender.setLevel(LogLevel.TRACE);
			manager.addAppender(logCatAppender);
			logCatAppender.enable();
		}
		else {
			// Release builds record only ERROR and above and add no logcat appender.
			manager.setLevel(LogLevel.ERROR);
		}
		
		// initialize the crash appender.
		FileAppender crashAppender = new FileAppender();
		// The FATAL-only appender writes to crashs/crash.log in external storage, so
		// onApplicationCrash entries persist across runs.
		File crash = StorageManager.getInstance().getApplicationExternalFile("crashs", "crash.log", true);
		crashAppender.setFileName(crash.getAbsolutePath());
		crashAppender.setLevel(LogLevel.FATAL);
		crashAppender.setFormatter(new SimpleFormatter());
		manager.addAppender(crashAppender);
		crashAppender.enable();
		
		// initialize the cache manager.
		CacheManager.initiate(this);
		
		// register the custom uncaught exception handler to this application.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Keeps the previous handler and chains to it after logging, so default crash handling
		// still happens.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				getApplicationCallbacks().onApplicationCrash(e);
				// Logging comes first so the crash is written to the file before the previous
				// handler can end the process.
				previousHandler.uncaughtException(t, e);
			}
		});
	}
	
	/**
	 * Check if the root activity has been created.
	 * @return true: created. false: not yet.
	 */
	public boolean isFirstActivityCreated() {
		return mFirstActivityCreated;
	}
	
	/**
	 * Update the root activity created status.
	 * @param created true: the first activity is created; false: not yet.
	 */
	public void setFirstActivityCreated(boolean created) {
		// Reset by ApplicationExitActivity on exit so the next launch calls onApplicationStart
		// again.
		mFirstActivityCreated = created;
	}
	
	/**
	 * Get the application callbacks instance.
	 * @return the application callbacks.
	 */
	public ApplicationCallbacks getApplicationCallbacks() {
		return mCallbacks;
	}
	
	private class ApplicationCallbacksImpl implements ApplicationCallbacks {

		@Override
		public void onApplicationStart() {
			// get version
			String version = null;
			// A failed version lookup is ignored and version stays null; activation still runs.
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				if (pInfo != null) {
					version = pInfo.versionName;
				}
			} catch (Exception e) {}
			Activator activator = new Activator(DallaDexApplication.this, NetworkUtil.getIMEI(DallaDexApplication.this),
				version);
			// Activation is attempted on every start until isActivated reports true.
			if (!activator.isActivated()) {
				activator.activate();
			}
		}

		@Override
		public void onApplicationResume() {}

		@Override
		public void onApplicationStop() {
			// delete the files left in the voice, record and temp directories
			FileUtil.clearVoiceDir();
			FileUtil.clearRecordDir();
			// Runs at exit from ApplicationExitActivity.onDestroy to empty the voice, record and
			// temp directories.
			FileUtil.clearTempDir();
		}

		@Override
		public void onApplicationCrash(Throwable t) {
			LoggerManager.getLogger(DallaDexApplication.class).fatal("dalladex crashed -> ", t);
		}
	}
}
