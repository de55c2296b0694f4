/*
 * Forwards metadata results for one AudioItem to the Audio552625 activity, which displays any
 * loaded Shoutcast info.
 */
package com.dramelix.rebotaremix;

/**
 * This forwards metadata results for one AudioItem to the activity.
 */
final class ShoutcastLoadCallback implements MetadataLoadTask.ItemListener {
    final Audio552625 audio;
    final AudioItem item;

    ShoutcastLoadCallback(Audio552625 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -1 and -3 fall through past the switch and record the URL in lastUrl; any
        // other code returns first.
        switch (errorCode) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        audio.lastUrl = url;
    }
}
