/*
 * Builds a TrackInfo for one asset track by pointing a MediaMetadataRetriever at the track's slice
 * of its file descriptor. The retriever is then released and the descriptor closed, and the result
 * goes to the LoadCallback given at construction.
 */
package com.dramelix.rebotaremix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track and closes its descriptor.
 */
public class AssetInfoTask extends AudioInfoTask<AssetFileDescriptor, TrackInfo> {
    private final LoadCallback callback;

    public AssetInfoTask(LoadCallback c) {
        callback = c;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info;
        try {
            // The start offset and length bound the track inside the file the descriptor opens, so
            // the retriever reads just that slice.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            info = new TrackInfo(retriever);
        } catch(RuntimeException e) {
            // An asset the retriever cannot read shows no tags.
            info = new TrackInfo();
        }
        // Cleanup runs whether or not reading the tags failed. An IOException from close is only
        // printed, and the info is still returned.
        try {
            retriever.release();
            descriptor.close();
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
