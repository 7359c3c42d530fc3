/*
 * Runnable that removes dialog 3 from the given Radio249845 and shows a long toast saying track
 * info is unavailable.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249845Closure18 implements Runnable {
	private final Radio249845 radio;

	Radio249845Closure18(Radio249845 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
