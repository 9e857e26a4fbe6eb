package com.telretra;

import android.os.AsyncTask;

/**
 * A <code>Token</code> represents a cancellable asynchronous process backed by an Android AsyncTask. Token
 * can cancel the process by calling {@link AsyncTask#cancel(boolean)} method.
 */
public class Token implements Cancelable {

    private AsyncTask<?, ?, ?> mTask;

    private boolean mInterruptable;

    /**
     * A null task is tolerated: cancel does nothing and isCancelled reports false.
     */
    public Token(AsyncTask<?, ?, ?> task, boolean interruptable) {
        this.mTask = task;
        this.mInterruptable = interruptable;
    }

    @Override
    public void cancel() {
        if (mTask != null && !mTask.isCancelled()) {
            // The interruptable flag decides whether a running doInBackground thread gets
            // interrupted.
            mTask.cancel(mInterruptable);
        }
    }

    @Override
    public boolean isCancelled() {
        return mTask != null && mTask.isCancelled();
    }

}
