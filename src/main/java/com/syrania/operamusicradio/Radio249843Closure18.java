/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249843Closure18 implements Runnable {

    final Radio249843 radio;

    Radio249843Closure18(Radio249843 mRadio) {
        radio = mRadio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
