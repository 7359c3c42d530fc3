/*
 * Runnable that removes the activity's managed dialog with id 3, then shows a long toast saying
 * track info could not be retrieved.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio250269Closure18 implements Runnable {
final Radio250269 activity;

/**
 * @param activity
 * 			  the radio activity
 */
Radio250269Closure18(Radio250269 activity) {
	this.activity = activity;
}

@Override
public final void run() {
	// removeDialog drops the stored dialog, so a later showDialog(3) makes the activity create it
	// again.
	activity.removeDialog(3);

	Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
}
}
