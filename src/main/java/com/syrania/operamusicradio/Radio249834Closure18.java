/*
 * When run, removes the activity's managed dialog with ID 3 and shows a long toast about the
 * missing track info.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249834Closure18 implements Runnable {
	final Radio249834 radio;

	Radio249834Closure18(Radio249834 app) { radio = app; }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
		  radio,
		  R.string.unable_to_get_track_info,
		  Toast.LENGTH_LONG
		).show();
	}
}
