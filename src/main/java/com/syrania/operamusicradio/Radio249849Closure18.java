/*
 * Removes dialog 3 on the given radio and shows a long toast telling the user that track info
 * could not be retrieved.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249849Closure18 implements Runnable {
    final Radio249849 radio;

    Radio249849Closure18(Radio249849 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
