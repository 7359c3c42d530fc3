/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track information
 * could not be fetched.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249863Closure18 implements Runnable {
    final Radio249863 owner;

    Radio249863Closure18(Radio249863 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
