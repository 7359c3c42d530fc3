/*
 * Removes dialog 3 from the given Radio249859 and shows a long toast with the
 * unable_to_get_track_info message when run.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249859Closure18
    implements Runnable
{
    Radio249859Closure18(Radio249859 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText
        (
            radio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        )
        .show();
    }

    final Radio249859 radio;
}
