package com.telretra.net;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NetworkUtil
{
    /**
     * The device id of the phone, or null when the device gives none or refuses it.
     */
    @SuppressWarnings( "deprecation" )
    public static String getIMEI( Context context )
    {
        try
        {
            // getDeviceId throws SecurityException without phone-state permission; that case also
            // gives null.
            TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
            return tm == null ? null : tm.getDeviceId();
        }
        catch ( SecurityException e )
        {
            return null;
        }
    }
}
