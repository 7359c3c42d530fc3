package com.syrania.operamusicradio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows that the track info could not be obtained.
 */
final class Radio249847Closure18 implements Runnable {
    final Radio249847 radio;

    Radio249847Closure18(Radio249847 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
