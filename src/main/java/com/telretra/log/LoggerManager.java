/*
 * Process-wide hub of the logging system. initiate creates the single instance from the
 * application context, getLogger hands out Loggers bound to it, and log filters each event by the
 * global threshold, adds the optional global tag prefix and passes the event to every registered
 * appender in order. The threshold and the global tag are loaded from a private SharedPreferences
 * file on construction and written back whenever they change, so they persist across restarts.
 * initiate must run before getLogger, because each logger captures the instance when it is
 * created.
 */
package com.telretra.log;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

public class LoggerManager {

    private final static String SHARED_PREFERENCES_NAME = "logger";
    private final static String KEY_LEVEL = "level";
    private final static String KEY_GLOBAL_TAG = "globalTag";

    private volatile LogLevel mLevel;
    private volatile Appender[] mAppenders;
    private String mGlobalTag;
    private String mGlobalTagPrefix;

    private SharedPreferences mSharedPreferences;
    private Context mContext;

    private volatile static LoggerManager sInstance;

    private LoggerManager(Context context) {
        mAppenders = new Appender[0];

        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // A stored tag becomes the prefix "tag|"; for example, tag "app" turns "Main" into
        // "app|Main".
        mGlobalTag = mSharedPreferences.getString(KEY_GLOBAL_TAG, null);
        if (mGlobalTag != null) {
            mGlobalTagPrefix = mGlobalTag + "|";
        }
        // With nothing stored, the level defaults to INFO (value 3), so TRACE and DEBUG events are
        // filtered out.
        mLevel = LogLevel.fromValue(mSharedPreferences.getInt(KEY_LEVEL, LogLevel.getDefaultLevel().getValue()));
    }

    public static Logger getLogger(Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("class is null");
        }
        return new Logger(clazz.getName(), sInstance);
    }

    public static Logger getLogger(String tag) {
        if (tag == null || tag.trim().length() == 0) {
            throw new IllegalArgumentException("tag should not be empty");
        }

        return new Logger(tag, sInstance);
    }

    boolean isEnabled(LogLevel level) {
        return level.getValue() >= mLevel.getValue();
    }

    LogEvent obtainLogEvent(LogLevel level) {
        LogEvent event = LogEvent.obtain();
        event.level = level;
        return event;
    }

    void log(LogEvent event) {
        // This is the same test as isEnabled; each appender then applies its own level on top.
        if (event.level.getValue() >= mLevel.getValue()) {
            if (mGlobalTagPrefix != null) {
                // The prefix is written into the event itself, so every appender sees the prefixed
                // tag.
                event.tag = mGlobalTagPrefix + event.tag;
            }
            for (Appender appender : mAppenders) {
                appender.log(event);
            }
        }
    }

    public void addAppender(Appender appender) {
        if (appender != null) {
            // Copy-on-write: a new array is built and swapped in, so a log call iterating the old
            // array never sees it change mid-loop. Adding the same appender twice makes it log
            // each event twice.
            Appender[] appenders = new Appender[mAppenders.length + 1];
            int i = 0;
            for (; i < mAppenders.length; i++) {
                appenders[i] = mAppenders[i];
            }
            appenders[i] = appender;

            mAppenders = appenders;
        }
    }

    public void setLevel(LogLevel level) {
        if (mLevel != level) {
            mLevel = level;
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(KEY_LEVEL, mLevel.getValue());
            editor.commit();
        }
    }

    public void setGlobalTag(String globalTag) {
        // A write happens whenever the references differ, so an equal but separate string is
        // stored again; two nulls or the same reference skip the write.
        if (mGlobalTag != globalTag ||
                (mGlobalTag != null && !mGlobalTag.equals(globalTag)) ) {
            mGlobalTag = globalTag;
            mGlobalTagPrefix = (mGlobalTag != null) ? mGlobalTag + "|" : null;
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(KEY_GLOBAL_TAG, mGlobalTag);
            editor.commit();
        }
    }

    private boolean checkFileExistence(File file) {
        try {
            if (file.exists()) {
                return file.isFile();
            } else {
                return file.createNewFile();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static LoggerManager initiate(Context context) {
        if (sInstance == null) {
            synchronized (LoggerManager.class) {
                if (sInstance == null) {
                    if (context == null) {
                        throw new IllegalArgumentException("context is null");
                    }
                    Context appContext = context.getApplicationContext();
                    if (appContext == null) {
                        throw new RuntimeException("app context is null");
                    }

                    sInstance = new LoggerManager(appContext);
                }
            }
        }
        return sInstance;
    }

    public static LoggerManager getInstance() {
        return sInstance;
    }
}
