/*
 * Reports connectivity only for an active network that is Wi-Fi, or mobile with the UMTS subtype,
 * and is connected.
 */
package com.telretra.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectionUtil
{
    public static boolean hasConnectivity( ConnectivityManager manager )
    {
        NetworkInfo info = manager.getActiveNetworkInfo();
        // 没有活动网络
        if ( info == null )
        {
            return false;
        }
        
        final int type     = info.getType();
        final int subtype  = info.getSubtype();
        
        if ( type == ConnectivityManager.TYPE_WIFI )
        {
            return info.isConnected();
        }
        // Every other mobile subtype and every other network type reach the final false.
        if ( type == ConnectivityManager.TYPE_MOBILE 
            && subtype == TelephonyManager.NETWORK_TYPE_UMTS )
        {
            return info.isConnected();
        }
        return false;
    }
}
