package com.syrania.operamusicradio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can be kept and made now.
 */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns true when external storage, where downloads are kept, is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true when the device is connected, so that a download may start (true before init).
     */
    public static boolean isOnline() {
        if (appContext == null) {
            return true;
        }
        NetworkInfo network = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
