package com.dramelix.rebotaremix;

final class Audio552624$18
implements Runnable {
    final AudioItem item;
    final Audio552624 activity;

    Audio552624$18(Audio552624 audio552624, AudioItem audioItem) {
        this.activity = audio552624;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio552624.dismissTrackInfoProgress(this.activity);
        // This refresh runs before the fields below are reset; the load callback refreshes after
        // setting them.
        Audio552624.refreshTrackInfoViews(this.activity);
        // Only title and description are kept; the other fields are blanked.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio552624.prepareTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
