/*
 * Removes dialog 3 from the outer Radio249854 and shows a long toast saying track info could not
 * be obtained.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249854Closure18 implements Runnable {
    final Radio249854 outer;


    Radio249854Closure18(final Radio249854 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
