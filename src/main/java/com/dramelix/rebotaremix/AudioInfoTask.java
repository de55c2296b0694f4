package com.dramelix.rebotaremix;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. Each one hands its result to its listener from onPostExecute, so
 * on the main thread; after cancel() AsyncTask calls onCancelled instead, so no listener is called.
 */
public abstract class AudioInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
