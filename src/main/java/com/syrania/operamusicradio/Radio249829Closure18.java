/*
 * Run as a Runnable, it removes dialog id 3 from the given Radio249829 and shows a long toast.
 */
package com.syrania.operamusicradio;

import android.widget.Toast;

final class Radio249829Closure18 implements Runnable {
final Radio249829 radio;

  Radio249829Closure18(Radio249829 radio) {
this.radio = radio;
  }

  @Override
  public final void run() {
radio.removeDialog(3);
Toast.makeText(radio, R.string.unable_to_get_track_info,
    Toast.LENGTH_LONG).show();
  }
  }
