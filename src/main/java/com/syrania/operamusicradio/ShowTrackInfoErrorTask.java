package com.syrania.operamusicradio;

import android.widget.Toast;

/**
* Dismisses the loading dialog and shows a toast saying track info is unavailable.
*
*/
final class ShowTrackInfoErrorTask implements Runnable {
   final Radio249836 radio;

   ShowTrackInfoErrorTask(Radio249836 radio) {
       this.radio = radio;
   }

   @Override
   public final void run() {
       radio.removeDialog(3);
       Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
