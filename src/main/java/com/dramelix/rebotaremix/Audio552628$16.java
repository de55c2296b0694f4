package com.dramelix.rebotaremix;

/**
 * Receives the result of a metadata load for one AudioItem and forwards it to the activity.
 */
final class Audio552628$16 implements MetadataLoadTask.ItemListener {

    final Audio552628 audio;
    final AudioItem item;

    Audio552628$16(Audio552628 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        audio.setShoutcastInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url in lastUrl. All other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastUrl = url;
                break;
        }
    }
}
