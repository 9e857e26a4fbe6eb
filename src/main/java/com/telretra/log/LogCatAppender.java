/*
 * Forwards log events to Android's logcat, mapping each level to the matching Log method. It keeps
 * no state, so enabling and disabling do nothing beyond the base class flag. Its formatter is
 * never used: tag and message go through unchanged, and a cause is attached only for ERROR and
 * FATAL.
 */
package com.telretra.log;

import android.util.Log;

public class LogCatAppender extends Appender {

    @Override
    protected void onEnabled() {
    }

    @Override
    protected void onDisabled() {
    }

    @Override
    public void doLog(LogEvent event) {
        switch (event.level) {
            case TRACE:
                Log.v(event.tag, event.message);
                break;
            case DEBUG:
                Log.d(event.tag, event.message);
                break;
            case INFO:
                Log.i(event.tag, event.message);
                break;
            case WARN:
                Log.w(event.tag, event.message);
                break;
            case ERROR:
                if (event.cause != null) {
                    Log.e(event.tag, event.message, event.cause);
                } else {
                    Log.e(event.tag, event.message);
                }
                break;
            // FATAL has no logcat priority of its own here and is logged at error priority.
            case FATAL:
                if (event.cause != null) {
                    Log.e(event.tag, event.message, event.cause);
                } else {
                    Log.e(event.tag, event.message);
                }
                break;
        }
    }
}
