/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio250270Closure18 implements Runnable {
    final Radio250270 radio;

    Radio250270Closure18(Radio250270 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
