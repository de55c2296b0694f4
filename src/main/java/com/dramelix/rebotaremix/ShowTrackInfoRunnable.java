/*
 * Shows the track-info dialog for one AudioItem using only its own title and description, after
 * removing the progress dialog, clearing the pending task and dismissing the panel.
 */
package com.dramelix.rebotaremix;

/**
 * This shows the track-info dialog with only the item's title and description; all other fields are emptied.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio552625 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio552625 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio552625.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfoTask();
        audio.dismissTrackInfoPanel();
        audio.trackInfoTitle = item.title;
        // Fields with no data are overwritten with empty strings, so values from an earlier track
        // are not shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio552625.DIALOG_TRACK_INFO);
    }
}
