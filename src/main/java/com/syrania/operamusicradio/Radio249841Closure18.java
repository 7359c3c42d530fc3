/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved; it changes no
 * track info fields.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249841Closure18 implements Runnable {
    final Radio249841 outer;

    Radio249841Closure18(final Radio249841 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
