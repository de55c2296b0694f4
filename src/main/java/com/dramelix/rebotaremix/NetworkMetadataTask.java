package com.dramelix.rebotaremix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its url.
 */
public class NetworkMetadataTask extends AudioInfoTask<String, TrackInfo> {
    private final LoadCallback callback;

    public NetworkMetadataTask(LoadCallback c) {
        callback = c;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info;
        try {
            // The variant with headers is the one that opens a network url.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            info = new TrackInfo(retriever);
        } catch(RuntimeException e) {
            // A url the retriever cannot read shows no tags.
            info = new TrackInfo();
        }
        try {
            retriever.release();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
