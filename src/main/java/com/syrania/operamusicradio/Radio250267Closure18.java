/*
 * Removes dialog 3 from the given Radio250267 and shows a toast saying track information is
 * unavailable.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio250267Closure18 implements Runnable
{
	final Radio250267 radio;
	
	Radio250267Closure18(Radio250267 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText( radio, R.string.unable_to_get_track_info, 1 ).show();
	}
}
