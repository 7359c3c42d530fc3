/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio250271Closure18 implements Runnable {

    final Radio250271 radio;

    Radio250271Closure18(final Radio250271 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
