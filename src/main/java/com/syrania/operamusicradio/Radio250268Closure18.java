/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable, leaving every track
 * field unchanged.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio250268Closure18 implements Runnable {
	final Radio250268 radio;

	Radio250268Closure18(final Radio250268 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
