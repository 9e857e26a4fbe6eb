/*
 * Builds log events for one tag and hands them to the manager. Each level method takes a pooled
 * event from LoggerManager.obtainLogEvent and fills in the tag, the current time, the message and
 * an optional cause. It then passes the event to LoggerManager.log, which applies the level
 * threshold and the global tag prefix and fans the event out to the appenders. The is*Enabled
 * methods check only the manager's threshold, not each appender's own level, so callers can skip
 * building costly messages.
 */
package com.telretra.log;

public class Logger {

    private String mTag;
    private LoggerManager mManager;

    /**
     * Instances come only from LoggerManager.getLogger, which passes the shared manager; if
     * initiate has not run yet that manager is null, and every logging call here fails with
     * NullPointerException.
     */
    Logger(String tag, LoggerManager manager) {
        mTag = tag;
        mManager = manager;
    }

    /**
     * fullClassName, methodName and lineNumber are not set, so they keep their default or cleared
     * values.
     */
    private void composeLogEvent(LogEvent event, long time, String tag, String msg, Throwable cause) {
        event.tag = tag;
        event.time = time;
        event.message = msg;
        event.cause = cause;
    }

    public void trace(String msg) {
        LogEvent event = mManager.obtainLogEvent(LogLevel.TRACE);
        composeLogEvent(event, System.currentTimeMillis(), mTag, msg, null);
        mManager.log(event);
    }

    public void debug(String msg) {
        LogEvent event = mManager.obtainLogEvent(LogLevel.DEBUG);
        composeLogEvent(event, System.currentTimeMillis(), mTag, msg, null);
        mManager.log(event);
    }

    public void info(String msg) {
        LogEvent event = mManager.obtainLogEvent(LogLevel.INFO);
        composeLogEvent(event, System.currentTimeMillis(), mTag, msg, null);
        mManager.log(event);
    }

    public void warn(String msg) {
        LogEvent event = mManager.obtainLogEvent(LogLevel.WARN);
        composeLogEvent(event, System.currentTimeMillis(), mTag, msg, null);
        mManager.log(event);
    }

    public void error(String msg) {
        LogEvent event = mManager.obtainLogEvent(LogLevel.ERROR);
        composeLogEvent(event, System.currentTimeMillis(), mTag, msg, null);
        mManager.log(event);
    }

    public void error(String msg, Throwable t) {
        LogEvent event = mManager.obtainLogEvent(LogLevel.ERROR);
        composeLogEvent(event, System.currentTimeMillis(), mTag, msg, t);
        mManager.log(event);
    }

    public void fatal(String msg) {
        LogEvent event = mManager.obtainLogEvent(LogLevel.FATAL);
        composeLogEvent(event, System.currentTimeMillis(), mTag, msg, null);
        mManager.log(event);
    }

    public void fatal(String msg, Throwable t) {
        LogEvent event = mManager.obtainLogEvent(LogLevel.FATAL);
        composeLogEvent(event, System.currentTimeMillis(), mTag, msg, t);
        mManager.log(event);
    }

    public boolean isTraceEnabled() {
        return mManager.isEnabled(LogLevel.TRACE);
    }

    public boolean isDebugEnabled() {
        return mManager.isEnabled(LogLevel.DEBUG);
    }

    public boolean isInfoEnabled() {
        return mManager.isEnabled(LogLevel.INFO);
    }

    public boolean isWarnEnabled() {
        return mManager.isEnabled(LogLevel.WARN);
    }

    public boolean isErrorEnabled() {
        return mManager.isEnabled(LogLevel.ERROR);
    }

    public boolean isFatalEnabled() {
        return mManager.isEnabled(LogLevel.FATAL);
    }
}
