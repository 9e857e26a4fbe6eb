package com.telretra;

import android.os.AsyncTask;
import android.os.Build;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;

/**
 * Task with cancellation token. Follows lifecycle of {@link AsyncTask}.
 *
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 * 
 * @see #createToken()
 * @see #getToken()
 * 
 */
public abstract class TokenTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    /**
     * Stored for subclasses; nothing in this class reads it.
     */
    protected long mDelay = 0;

    private Logger logger = LoggerManager.getLogger(getClass());

    /**
     * Cancellation token. doInBackground() shall periodically check
     * <code>mToken.isCancelled()</code> and return if <code>true</code>
     */
    private Token mToken;

    public TokenTask() {
        super();
        // Called from the constructor, so an override runs before subclass fields are initialised
        // and must not depend on them.
        this.mToken = createToken();
    }

    /**
     * Create token. Allow subclasses to create a custom token.
     * 
     * @return the token of this task
     */
    protected Token createToken() {
        // Not interruptable, so cancelling only sets the flag and doInBackground must poll it.
        return new Token(this, false);
    }

    /**
     * 
     * @return token of this task.
     */
    public Token getToken() {
        return mToken;
    }

    public void setDelay(long delay) {
        mDelay = delay;
    }

    /**
     * execute this task on the given executor where supported, otherwise with {@link #execute}.
     * @param exec
     * @param params
     * @return this task
     */
    public final TokenTask<Params, Progress, Result> executeParallel(Executor exec,
            Params... params) {
        // AsyncTask#executeOnExecutor was available after SDK11 (HONEYCOMB)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // Looked up by reflection so the class still loads on platforms where
                // executeOnExecutor does not exist.
                Method m = this.getClass().getMethod("executeOnExecutor", Executor.class, Object[].class);
                @SuppressWarnings("unchecked")
                TokenTask<Params, Progress, Result> task = (TokenTask<Params, Progress, Result>) m
                        .invoke(this, exec, params);
                // executeOnExecutor returns this same task, so the cast holds.
                return task;
            } catch (NoSuchMethodException e) {
                // Logged, then falls through to the serial execute below.
                logger.error( "No method named " + "executeOnExecutor is found on class "
                        + AsyncTask.class.getSimpleName() + ", android version: " + Build.VERSION.SDK_INT);
            } catch (Exception e) {
                logger.error("call executeOnExecutor error, android version: " + Build.VERSION.SDK_INT, e);
            }
        }
        // Fallback when the parallel path is unavailable or failed; the executor argument is
        // ignored here.
        return (TokenTask<Params, Progress, Result>) execute(params);
    }
}
