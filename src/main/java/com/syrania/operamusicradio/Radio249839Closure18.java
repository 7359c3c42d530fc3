package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249839Closure18 implements Runnable {
    final Radio249839 radio;

    Radio249839Closure18(Radio249839 r) {
        radio = r;
    }

    @Override
    public void run() {
        // get rid of the track info change dialog, if necessary
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
