/*
 * When run, removes dialog 3 from the held Radio249861 and shows a long toast saying track info
 * could not be fetched.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249861Closure18 implements Runnable {
	private final Radio249861 radio;
	
	Radio249861Closure18(final Radio249861 radio) {
		super();
		
		this.radio = radio;
	}
	
	/* Runnable */
	
	@Override
	public void run() {
		radio.removeDialog(3);
		// The radio instance also serves as the Context for the toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
