/*
 * Runnable that removes the radio's dialog 3, then shows a long toast saying track info could not
 * be fetched.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249851Closure18 implements Runnable {
    /**
     * Owner of the removed dialog, also used as the toast's context.
     */
    final Radio249851 radio;

    Radio249851Closure18(Radio249851 param) {
        super();
        this.radio = param;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
