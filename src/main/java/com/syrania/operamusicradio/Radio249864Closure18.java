/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, without opening
 * the track-info dialog.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249864Closure18 implements Runnable
{
    final Radio249864 radio;

    Radio249864Closure18(Radio249864 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
