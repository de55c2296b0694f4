package com.dramelix.rebotaremix;

final class Audio552624$16
implements MetadataLoadTask.ItemListener {
    final AudioItem item;
    final Audio552624 activity;

    Audio552624$16(Audio552624 audio552624, AudioItem audioItem) {
        this.activity = audio552624;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        Audio552624.showTrackInfo(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onLoadFailed(String html, int code) {
        // Only codes -3 and -1 keep the HTML on the activity; other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
