package com.syrania.operamusicradio;

import android.widget.Toast;

/**
 * An error handler that displays a toast telling that getting track info failed.
 */
final class Radio249846Closure18 implements Runnable {

    /**
     * The activity that shows the toast.
     */
    final Radio249846 radio;

    /**
     * Creates an error handler that displays a toast telling that getting track info failed.
     *
     * @param radio the Radio249846 object to show the toast on.
     */
    Radio249846Closure18(Radio249846 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
