/*
 * Closes dialog 3 on the radio and shows the unable_to_get_track_info string as a long toast.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249858Closure18 implements Runnable
{

    final Radio249858 radio;

    Radio249858Closure18(Radio249858 radio1)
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
