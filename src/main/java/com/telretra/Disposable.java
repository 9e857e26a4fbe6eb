package com.telretra;

/**
 * A <code>Disposable</code> holds resources that can be released via the {@link #dispose()} method.
 */
public interface Disposable {

    /**
     * Disposes all resources used by this object.
     */
    public void dispose();
}
