/*
 * Takes the result of a track-info lookup for one AudioItem, fills the activity's track-info
 * fields and then shows its dialog.
 */
package com.dramelix.rebotaremix;

final class TrackInfoLoadCallback implements LoadCallback {
    final Audio552625 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio552625 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(Audio552625.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog: artist, album and year are emptied, while the
        // title and description still come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        // The panel is dismissed only after the fields are updated, just before the dialog is
        // shown.
        audio.dismissTrackInfoPanel();
        audio.showDialog(Audio552625.DIALOG_TRACK_INFO);
    }
}
