/*
 * Carries one log record's fields and recycles instances through a shared free list of at most 30
 * events, guarded by one lock. obtain takes the head of the list or allocates a new event. recycle
 * clears every field and pushes the event back unless the pool is full; in that case the event is
 * left to the garbage collector.
 */
package com.telretra.log;

public class LogEvent {

    LogLevel level;
    long time;
    String message;

    String tag;
    String fullClassName;
    String methodName;
    int lineNumber;
    Throwable cause;

    private LogEvent mNext;

    private static  LogEvent sPool;
    private static final int MAX_POOL_SIZE = 30;
    private static int sPoolSize = 0;
    private static final Object sPoolSync = new Object();

    public static LogEvent obtain() {
        LogEvent event;
        synchronized (sPoolSync) {
            if (sPool != null) {
                event = sPool;
                sPool = event.mNext;
                event.mNext = null;
                sPoolSize--;
                return event;
            }
        }

        event = new LogEvent();
        return event;
    }

    public void recycle() {
        clearForRecycle();

        synchronized (sPoolSync) {
            if (sPoolSize < MAX_POOL_SIZE) {
                mNext = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    private void clearForRecycle() {
        level = null;
        time = 0;
        message = null;
        tag = null;
        fullClassName = null;
        methodName = null;
        lineNumber = 0;
        cause = null;
    }
}
