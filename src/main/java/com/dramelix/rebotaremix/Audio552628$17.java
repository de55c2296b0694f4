package com.dramelix.rebotaremix;

/**
 * Called when track info for item finishes loading. It replaces dialog 3 with dialog 2, filled
 * from the item and the loaded info.
 */
final class Audio552628$17 implements LoadCallback {

    final Audio552628 audio;
    final AudioItem item;

    Audio552628$17(Audio552628 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result blanks the fields, so values from a previously shown track do not carry
        // over.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        // The flag and dialog preparation happen before showDialog(2), which displays it.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
