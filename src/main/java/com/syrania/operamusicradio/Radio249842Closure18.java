/*
 * Runnable that dismisses the radio's dialog with id 3, then shows a long toast saying track info
 * could not be retrieved.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249842Closure18 implements Runnable {
	private final Radio249842 radio;

	Radio249842Closure18(Radio249842 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		//close the loading dialog
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
