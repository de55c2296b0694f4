/*
 * Holds an ordered list of AudioItem tracks with a current index, shuffle and repeat modes and
 * descriptive fields. PlaylistBuilder fills one from parallel resource arrays, or through
 * addTracks expands PODCAST feeds into their RSS enclosures, and build copies its fields into a
 * new Playlist. PlaylistLoader writes a Playlist to a JSON file in the app's files and reads it
 * back with the same keys. Builder and loader each keep a volatile state that goes from PENDING to
 * RUNNING to FINISHED, or to CANCELLED set from another thread, and their loops check it between
 * steps.
 */
package com.dramelix.rebotaremix;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        /**
         * previous and next treat ONE_TRACK like OFF; only ALL_TRACKS makes them wrap.
         */
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL
    }

    /**
     * Identifies the playlist: the activity's class name, or the id a manager was given.
     */
    public String id;
    /**
     * These descriptive fields are copied as they are by build, load and save.
     */
    public String name;
    public String title;
    public String author;
    public String description;
    public String image;
    public String date;
    public String info;
    public String genre;
    /**
     * Folder of the ASSET tracks inside the APK assets; null unless a loaded file carries one.
     */
    public String assetFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Read by PlaylistAdapter to mark the current row while Playing or Paused; nothing in this
     * class changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Only this class and its nested builder and loader add tracks; the list order is the play
     * order that previous and next walk.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex accepts any value, and an out-of-range value
     * makes getCurrentItem return null.
     */
    private int currentIndex = -1;

    /**
     * True when some entry is a PODCAST with a feed url, so the playlist needs a manager's
     * expansion.
     */
    public static boolean isExpandable(Context c, int typesRes, int filesRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Pairs types[i] with files[i], so files needs at least as many entries as types; an entry
        // counts only when its type is exactly the PODCAST name and its file is non-empty.
        for(int i = 0; i < types.length; i++) {
            if(AudioItem.TrackType.PODCAST.name().equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing needs preparing before two playlists are compared.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        // Any index outside 0..size-1, including the -1 of no current track, gives null rather
        // than an exception.
        return isValidIndex(i) ? items.get(i) : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public String getUrl(int i) {
        return isValidIndex(i) ? items.get(i).url : null;
    }

    public int indexOf(AudioItem item) {
        for(int i = 0; i < items.size(); i++) {
            // Matches by isSameTrack; when several tracks match, the first one wins.
            if(items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for(int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first track
            // without a url.
            if(TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose id is null are never the same, even against each other.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean equalsPlaylist(Object other) {
        // Identity only: two playlists with equal contents still differ.
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        // other must not be null. Only urls are compared, position by position, so the same tracks
        // in another order give false.
        if(other.size() != size()) {
            return false;
        }
        for(int i = 0; i < items.size(); i++) {
            if(!TextUtils.equals(getUrl(i), other.getUrl(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order; the current track stays current at its new index.
     */
    public void shuffle() {
        // The current item is taken before shuffling because its index changes; with no current
        // track the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if(current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * One track back; before the first it wraps only when repeatMode is ALL_TRACKS.
     */
    public void previous() {
        // Example with 3 tracks at index 0: OFF or ONE_TRACK stays at 0, ALL_TRACKS goes to 2.
        // From -1 with ALL_TRACKS it becomes size - 1, so an empty playlist stays at -1.
        if(currentIndex > 0) {
            currentIndex--;
        } else if(repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * One track on; past the last it wraps only when repeatMode is ALL_TRACKS.
     */
    public void next(AdvanceReason r) {
        // Example with 3 tracks at index 2: OFF or ONE_TRACK stays at 2, ALL_TRACKS goes to 0.
        // From -1 it moves to 0 whenever the list is not empty.
        if(currentIndex < items.size() - 1) {
            currentIndex++;
        } else if(repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /**
     * Leaves artist, album and year unset; load fills them afterwards.
     */
    private static AudioItem newItem(String url, String title, String description, AudioItem.TrackType type) {
        AudioItem item = new AudioItem();
        item.url = url;
        item.title = title;
        item.description = description;
        item.type = type;
        return item;
    }

    public static class PlaylistBuilder {
        public String savePath;
        public String activityClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String author;
        public String description;
        public String image;
        public String date;
        public String info;
        public String genre;

        /**
         * When null, build takes activityClassName as the playlist id.
         */
        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set when addTracks ran: build then gives null unless it added a track.
         */
        private boolean expanded;
        /**
         * Volatile because cancel comes from the main thread while addTracks runs on a worker.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Sets neither id nor name, so build takes the id from activityClassName and leaves name
         * null.
         */
        public PlaylistBuilder(Context c) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One item per entry of the four parallel arrays, as they are: PODCAST feeds stay unexpanded.
         */
        public PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // titles, descriptions and types must each be at least as long as files; a type name
            // that is not a TrackType constant makes valueOf throw IllegalArgumentException.
            for(int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * The expansion, run on a worker thread: each PODCAST feed is fetched and replaced by its
         * enclosures as FILE items, the other entries are added as they are. Stops when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the cancel check, so a builder cancelled earlier still makes build return
            // null.
            expanded = true;
            if(state == PlaylistLoader.LoaderState.CANCELLED) {
                // A builder cancelled before the expansion starts adds nothing and never becomes
                // RUNNING.
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // The cancel check runs before each entry; a feed being parsed checks again on every
            // XML event.
            for(int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if(type == AudioItem.TrackType.PODCAST) {
                    addFeed(files[i]);
                } else {
                    items.add(newItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // Moves to FINISHED only from RUNNING, so a cancel seen during the loop keeps
            // CANCELLED and build returns null.
            if(state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * Adds one FILE item per RSS item with an enclosure; a feed that cannot be read or parsed
         * adds nothing.
         */
        private void addFeed(String feedUrl) {
            // Tracks gather in a local list and join items only once the whole feed is parsed, so
            // a read error or a cancel midway adds none of this feed's tracks.
            List<AudioItem> feedItems = new ArrayList<>();
            try(InputStream in = new URL(feedUrl).openStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding itself.
                parser.setInput(in, null);
                AudioItem item = null;
                for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if(isCancelled()) {
                        return;
                    }
                    if(event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Title and description tags outside an item, such as the channel's own,
                        // are skipped because item is still null there.
                        if("item".equals(tag)) {
                            item = newItem(null, null, null, AudioItem.TrackType.FILE);
                        } else if(item != null && "title".equals(tag)) {
                            item.title = parser.nextText();
                        } else if(item != null && "description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if(item != null && "enclosure".equals(tag)) {
                            // Only the enclosure's url attribute is kept; its other attributes are
                            // not read.
                            item.url = parser.getAttributeValue(null, "url");
                        }
                    } else if(event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // An item without an enclosure has no url and is dropped.
                        if(item.url != null) {
                            feedItems.add(item);
                        }
                        item = null;
                    }
                }
            } catch(IOException | XmlPullParserException e) {
                return;
            }
            items.addAll(feedItems);
        }

        /**
         * id is the constructor's id, else activityClassName. Null when addTracks was cancelled or
         * added no track.
         */
        public Playlist build() {
            // expanded is false when only fromResources ran, so build then returns a playlist even
            // if empty or cancelled; after addTracks, a cancel or zero tracks gives null.
            if(expanded && (isCancelled() || items.isEmpty())) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id != null ? id : activityClassName;
            p.name = name;
            p.title = title;
            p.author = author;
            p.description = description;
            p.image = image;
            p.date = date;
            p.info = info;
            p.genre = genre;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            // The first track starts current; an empty playlist has no current track.
            p.currentIndex = items.isEmpty() ? -1 : 0;
            return p;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Safe from any thread; a running addTracks stops at its next step.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * The loaded file's lastModified, in epoch milliseconds.
         */
        public long timestamp;
        /**
         * Another thread may set CANCELLED; a running load stops at its next item.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * Given by the constructor, or replaced by a load that read every item; toPlaylist returns
         * it.
         */
        private Playlist playlist;

        /**
         * Starts without a playlist, so it serves load; save needs the constructor that takes one.
         */
        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /**
         * A missing file throws FileNotFoundException, bad content IOException. Returns without a
         * playlist when cancelled.
         */
        public void load(Context c, String filename) throws IOException {
            // A cancel before the start leaves state CANCELLED and the playlist unchanged.
            if(state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try(InputStream in = c.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for(int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // Taken before parsing, so a file with bad content still updates timestamp before
                // the IOException.
                timestamp = c.getFileStreamPath(filename).lastModified();
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // opt gives null for a missing key, and put drops null values when saving, so
                // absent fields load as null; a value that is not a string fails the cast and
                // becomes an IOException.
                p.id = (String) json.opt("id");
                p.name = (String) json.opt("name");
                p.title = (String) json.opt("title");
                p.author = (String) json.opt("author");
                p.description = (String) json.opt("description");
                p.image = (String) json.opt("image");
                p.date = (String) json.opt("date");
                p.info = (String) json.opt("info");
                p.genre = (String) json.opt("genre");
                p.assetFolder = (String) json.opt("assetFolder");
                // shuffleMode, repeatMode, items and currentIndex are required: the get methods
                // throw JSONException when they are missing, and an unknown mode name makes
                // valueOf throw IllegalArgumentException; both become IOException.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for(int i = 0; i < items.length(); i++) {
                    // A cancel returns before playlist is replaced, so the previous playlist, or
                    // null, stays.
                    if(isCancelled()) {
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = newItem((String) o.opt("url"), (String) o.opt("title"), (String) o.opt("description"),
                            o.has("type") ? AudioItem.TrackType.valueOf(o.getString("type")) : null);
                    item.artist = (String) o.opt("artist");
                    item.album = (String) o.opt("album");
                    item.year = (String) o.opt("year");
                    p.items.add(item);
                }
                // Stored as written; an index outside the items makes getCurrentItem return null.
                p.currentIndex = json.getInt("currentIndex");
                playlist = p;
            } catch(JSONException | IllegalArgumentException | ClassCastException e) {
                throw new IOException(e);
            } finally {
                // After success or an exception the state ends FINISHED; a load stopped by a
                // cancel stays CANCELLED, which hasFailed reads.
                if(state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            }
        }

        /**
         * Null until a load reads every item, unless the constructor was given a playlist.
         */
        public Playlist toPlaylist(Context c) {
            return playlist;
        }

        /**
         * Writes the playlist's fields, current index and items (private to the app).
         */
        public void save(Context c, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("image", playlist.image);
                json.put("date", playlist.date);
                json.put("info", playlist.info);
                json.put("genre", playlist.genre);
                json.put("assetFolder", playlist.assetFolder);
                // Mode names are stored so that load can restore them with valueOf.
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for(AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("url", item.url);
                    o.put("type", item.type != null ? item.type.name() : null);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    items.put(o);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file of that name; the file is opened only
                // after the whole JSON is built, so a JSONException leaves the old file in place.
                try(OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch(JSONException e) {
                // Wrapped so that load and save both report failure as IOException.
                throw new IOException(e);
            } finally {
                if(state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * True when load returned without a playlist and without throwing, i.e. after a cancel.
         */
        public boolean hasFailed() {
            return isCancelled() && playlist == null;
        }
    }
}
