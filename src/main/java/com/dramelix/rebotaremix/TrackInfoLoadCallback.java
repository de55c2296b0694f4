package com.dramelix.rebotaremix;

final class TrackInfoLoadCallback implements LoadCallback {
    final Audio552625 this$0;
    final AudioItem val$a;

    TrackInfoLoadCallback(Audio552625 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$a.title;
        // With no track info, artist, album and year are cleared. The shoutcast field is always
        // cleared.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoFields();
        // The fields are filled and the flag set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.dismissTrackInfoPanel();
        this.this$0.showDialog(2);
    }
}
