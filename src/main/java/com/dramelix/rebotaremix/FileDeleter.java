package com.dramelix.rebotaremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file on a worker thread and reports the outcome on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final Listener listener;

    public interface Listener {
        void onDone(boolean successful);
    }

    public FileDeleter(Listener l) {
        listener = l;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        listener.onDone(successful);
    }
}
