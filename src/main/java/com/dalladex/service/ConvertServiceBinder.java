/*
 * Exposes a ConvertService to in-process clients through a Binder: each method forwards its call
 * unchanged to the service given at construction, so scheduling, callbacks, cancellation and
 * results all come from that one service instance.
 */
package com.dalladex.service;

import android.os.Binder;

import java.io.File;

public class ConvertServiceBinder extends Binder {
    private ConvertService mService;

    /**
     * Package-private, so only code in this package can wrap a service.
     */
    ConvertServiceBinder(ConvertService service) {
        mService = service;
    }

    /**
     * Returns whatever id the service assigns; that id is what setCallback and cancel take later.
     */
    public int schedule(ConvertService.ConvertCallback callback, ConvertParameters params, boolean recreateEnc,
            File encOutput) {
        return mService.schedule(callback, params, recreateEnc, encOutput);
    }

    public boolean isRunning() {
        return mService.isRunning();
    }

    public void setCallback(int id, ConvertService.ConvertCallback callback) {
        mService.setCallback(id, callback);
    }

    public void cancel(int id) {
        mService.cancel(id);
    }

    public void shutdown() {
        mService.shutdown();
    }

    public int getCurrentId() {
        return mService.getCurrentId();
    }

    public byte getResult() {
        return mService.getResult();
    }
}
