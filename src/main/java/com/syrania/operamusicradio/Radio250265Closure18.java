/*
 * Runnable that, when run, removes dialog 3 from the held activity and shows a long toast saying
 * track info is unavailable.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio250265Closure18 implements Runnable {
    final Radio250265 radio;

    Radio250265Closure18 (Radio250265 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
