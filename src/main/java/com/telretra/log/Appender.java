/*
 * Base for log sinks: log passes an event to the subclass's doLog only while the appender is
 * enabled and the event's level value is at or above the appender's threshold, which is DEBUG by
 * default. enable and disable run the subclass hooks once per state change, under the instance
 * lock.
 */
package com.telretra.log;

public abstract class Appender {

    private volatile boolean mEnabled;

    private volatile LogLevel mLevel;
    private volatile Formatter mFormatter;

    public Appender() {
        mLevel = LogLevel.DEBUG;
    }

    public void setLevel(LogLevel level) {
        mLevel = level;
    }

    public boolean isEnabled(LogLevel level) {
        return level.getValue() >= mLevel.getValue();
    }

    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
    }

    protected String format(LogEvent event) {
        // Without a formatter the raw message is written, and a null event gives an empty string.
        return event == null ? "" : mFormatter == null ? event.message : mFormatter.format(event);
    }

    public synchronized void enable() {
        if (!mEnabled) {
            onEnabled();
            mEnabled = true;
        }
    }

    public synchronized void disable() {
        if (mEnabled) {
            onDisabled();
            mEnabled = false;
        }
    }

    public final void log(LogEvent event) {
        if (mEnabled && isEnabled(event.level)) {
            doLog(event);
        }
    }

    protected abstract void onDisabled();

    protected abstract void onEnabled();

    public abstract void doLog(LogEvent event);
}
