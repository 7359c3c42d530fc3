package com.syrania.operamusicradio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it leaves the ad container empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * There is no ad to refresh.
     */
    public static void refresh() {
    }
}
