package com.telretra;

/**
 * A <code>Cancelable</code> represents a cancellable operation. A <code>Cancelable</code> can be cancelled
 * via the {@link #cancel()} method.
 */
public interface Cancelable {

    /**
     * Cancel the current operation. If the operation is already canceled or has finished execution, calling
     * this method has no effect.
     */
    public void cancel();

    /**
     * 
     * @return <code>true</code> if the operation has been cancelled.
     */
    public boolean isCancelled();
}
