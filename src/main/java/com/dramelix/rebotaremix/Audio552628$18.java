package com.dramelix.rebotaremix;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields are left empty.
 */
final class Audio552628$18 implements Runnable {

    final Audio552628 audio;
    final AudioItem item;

    Audio552628$18(Audio552628 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
