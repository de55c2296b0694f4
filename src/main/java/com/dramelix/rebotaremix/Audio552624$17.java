package com.dramelix.rebotaremix;

final class Audio552624$17
implements LoadCallback {
    final AudioItem item;
    final Audio552624 activity;

    Audio552624$17(Audio552624 audio552624, AudioItem audioItem) {
        this.activity = audio552624;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio552624.dismissTrackInfoProgress(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year so values from a previous item are not
        // shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Runs after every field is set and before showingTrackInfo is set.
        Audio552624.prepareTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio552624.refreshTrackInfoViews(this.activity);
        this.activity.showDialog(2);
    }
}
