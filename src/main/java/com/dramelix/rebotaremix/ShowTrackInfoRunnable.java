package com.dramelix.rebotaremix;

/**
 * This shows dialog 2 with only the item's title and description; all other fields are emptied.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio552625 this$0;
    final AudioItem val$a;

    ShowTrackInfoRunnable(Audio552625 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        // Here the panel is dismissed before the fields are filled.
        this.this$0.dismissTrackInfoPanel();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
