/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249862Closure18 implements Runnable {
    final Radio249862 radio;

    Radio249862Closure18(Radio249862 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
