/*
 * Reports one install to a remote activation endpoint and remembers in shared preferences that it
 * did. activate() starts run() on a new thread. run() posts the stored IMEI and version as form
 * parameters through HttpManager. When the listener's onConnected fires, it logs the response body
 * and sets the activated flag. isActivated() reads that flag back, so callers can skip activation
 * once it has succeeded.
 */
package com.dalladex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;
import com.telretra.net.HttpManager;
import com.telretra.util.StringUtil;
import com.dalladex.Configurations;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class Activator implements Runnable {

    private static final Logger logger = LoggerManager.getLogger(Activator.class);

    /**
     * Preference key for the flag, stored in the preferences file named below.
     */
    private static final String KEY_ACTIVATED = "activated";
    private static final String PREFERENCE_ACTIVATE = "activate";
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private String mImei;
    private String mVersion;

    private static final String ACTIVATE_URL_TEST = "http://203.0.113.10:8080/service-api-1.0/dallaDexActivate.do";
    private static final String ACTIVATE_URL = "http://www.activation.example:8080/service-api-1.0/dallaDexActivate.do";

    public Activator(Context context, String imei, String version) {
        mContext = context.getApplicationContext();
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file, so other processes of the
        // app see the flag written here.
        mSharedPreferences = mContext.getSharedPreferences(PREFERENCE_ACTIVATE, Context.MODE_MULTI_PROCESS);
        mImei = imei;
        mVersion = version;
    }

    @Override
    public void run() {
        String imei = mImei,
                version = mVersion;

        // With no IMEI or version, nothing is sent and the flag stays unset.
        if (StringUtil.isEmpty(imei) || StringUtil.isEmpty(version)) {
            return;
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put("imei", imei);
        params.put("version", version == null ? "unkown" : version);

        try {
            HttpManager hm = HttpManager.newInstance(mContext);
            // Configurations.DEVELOPMENT picks the test endpoint or the production one.
            String url = Configurations.DEVELOPMENT ? ACTIVATE_URL_TEST : ACTIVATE_URL;
            hm.post(url, params, new HttpManager.HttpConnectionListener() {
                // This callback and onFailed do nothing, so the flag stays false and a later
                // activate() can try again.
                @Override
                public void onNetworkUnavailable() {
                }

                @Override
                public void onFailed() {
                }

                @Override
                public void onConnected(HttpURLConnection conn) {
                    try {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len;
                        // Reads until read returns -1 at end of stream, gathering the whole body
                        // for the log line.
                        while ((len = is.read(buf)) > 0) {
                            bos.write(buf, 0, len);
                        }
                        logger.info("activation result:" + new String(bos.toByteArray(), "utf-8"));
                    } catch (Exception e) {
                    }
                    // Runs after the body read whether or not it threw, so any call that reaches
                    // onConnected marks the device activated.
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean(KEY_ACTIVATED, true);
                    editor.commit();
                }
            });
        } catch (Exception e) {
            logger.error("activation failed", e);
        }
    }

    /**
     * Defaults to false when the key has never been written.
     */
    public boolean isActivated() {
        return mSharedPreferences.getBoolean(KEY_ACTIVATED, false);
    }

    /**
     * Every call starts a new thread, and nothing here stops two runs overlapping.
     */
    public void activate() {
        new Thread(this).start();
    }
}
