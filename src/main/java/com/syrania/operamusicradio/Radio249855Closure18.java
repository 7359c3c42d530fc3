/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249855Closure18 implements Runnable {
    final Radio249855 radio;

    Radio249855Closure18(Radio249855 radio249855) {
        this.radio = radio249855;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
