/*
 * A Runnable that removes dialog 3 from the given Radio250266 and shows a long toast saying track
 * info could not be fetched.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio250266Closure18 implements Runnable {
    final Radio250266 radio;

    Radio250266Closure18(Radio250266 radio2) {
        this.radio = radio2;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
