package com.dramelix.rebotaremix;

/**
 * The stats a SHOUTcast server gives in its 7.html page.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /**
     * 1 while the stream has a source (on air), else 0.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;

    String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The shared instance that stands for "no stream stats"; callers compare it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
