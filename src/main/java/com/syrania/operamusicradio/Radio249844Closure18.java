/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249844Closure18 implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio249844 radio;

    Radio249844Closure18(Radio249844 radio249844)
    {
        radio = radio249844;
    }
}
