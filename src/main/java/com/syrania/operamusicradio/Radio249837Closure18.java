/*
 * When run, removes the radio's dialog 3, then shows a long toast saying track info could not be
 * obtained.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249837Closure18 implements Runnable {
	final Radio249837 radio;
	
	Radio249837Closure18(Radio249837 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
