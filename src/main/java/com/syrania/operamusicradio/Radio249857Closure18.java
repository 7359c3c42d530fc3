/*
 * Removes dialog 3 from the given Radio249857 and shows a long toast saying track info could not
 * be obtained.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249857Closure18 implements Runnable {

	Radio249857Closure18(Radio249857 radio) {
		this.radio = radio;
	}
	final Radio249857 radio;
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
