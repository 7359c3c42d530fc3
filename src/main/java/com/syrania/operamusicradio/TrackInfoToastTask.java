/*
 * Dismisses dialog 3 on the given radio activity and shows a long toast saying track info was
 * unavailable.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {
    final Radio249856 radio;
	
	TrackInfoToastTask(Radio249856 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
