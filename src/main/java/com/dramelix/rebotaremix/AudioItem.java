/*
 * A track record sent between components as a Parcelable: six string fields and a type, written in
 * a fixed order that CREATOR reads back identically, with the type sent as its enum name. Tracks
 * are matched by url, title and type only.
 */
package com.dramelix.rebotaremix;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {
    /**
     * The kind of a track, named exactly as the track_types arrays write it.
     */
    public enum TrackType {
        /**
         * These names are also the parcel form of a type: createFromParcel turns them back with
         * valueOf, which throws IllegalArgumentException on a name not listed here.
         */
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A null type is written as a null string and comes back null.
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * The shared item with no url: it is the same track as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /**
     * Assets are opened from the APK as [assetFolder/]url.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /**
     * A remote url, worth appending to share text.
     */
    public boolean hasLink() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    /**
     * Needs equal non-null urls, titles that are equal or both null, and the same type;
     * description, artist, album and year are ignored. With a null url nothing matches, so empty()
     * matches no item, itself included.
     */
    public boolean isSameTrack(AudioItem o) {
        return o != null && url != null && url.equals(o.url)
                && (title == null ? o.title == null : title.equals(o.title)) && type == o.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with createFromParcel, which reads the fields back by position.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }
}
