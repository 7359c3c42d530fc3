package com.syrania.operamusicradio;

import android.content.Context;

/**
 * The name the share text gives the station when no track is playing: the app's name.
 */
public final class StationNames {
    private StationNames() {
    }

    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
