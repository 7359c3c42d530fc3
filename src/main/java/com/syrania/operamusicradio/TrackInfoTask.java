package com.syrania.operamusicradio;

import android.os.AsyncTask;

/**
 * A background task that gets information about a track for the Track info dialog.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
