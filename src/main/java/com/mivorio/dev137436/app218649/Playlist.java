/*
 * Holds a podcast's ordered tracks and the index of the current one, and moves that index through
 * previous() and advance() under the repeat and shuffle modes. PlaylistExpander builds the list
 * synchronously on the calling thread: plain entries become tracks directly, while podcast entries
 * are fetched through HttpDownloader and parsed as RSS into episodes. Only after expand() returns
 * does build() turn the gathered tracks and feed data into a Playlist. PlaylistStore writes a
 * playlist passed to its constructor as JSON wrapped with a save time. It reads that file back
 * with load() followed by readPlaylist().
 */
package com.mivorio.dev137436.app218649;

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
import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * A podcast's tracks with the current one, shared by the screens and the audio service. It is
 * built from the podcast's four resource arrays (files, titles, descriptions, track types) by
 * PlaylistExpander, which reads the episodes of feed entries from their RSS 2.0 feed, and stored
 * to a JSON file by PlaylistStore.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the playlist was built. */
    public enum SourceType { MANUAL }

    /** Why the playlist moves on. */
    public enum AdvanceType { MANUAL }

    public String id;
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    public String station;
    public String album;
    public int position;
    /** Asset folder of the bundled tracks: the part of the id before its last '/'. */
    public String assetFolder = "";
    /** Full class name of the screen that shows one track of this playlist. */
    public String ownerClassName;
    /** Part of the owning screen's class name; never null. */
    public String classNameFragment = "";
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    private static final Random random = new Random();

    public int size() {
        return items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index becomes -1 (no current track) rather than being clamped, e.g.
        // index 5 in a 3-track list.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Null outside 0..size-1. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The non-negative check means -1 never matches, even when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return item != null ? indexOfUrl(item.fileUri) : -1;
    }

    /**
     * Linear scan in which the first match wins, so duplicate addresses always resolve to the
     * earlier index; TextUtils.equals lets a null address match a null argument.
     */
    public int indexOfUrl(String fileUri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).fileUri, fileUri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.fileUri : null;
    }

    /** Same logical playlist: same id. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * Stays put at index 0 unless ALL_TRACKS wraps, e.g. index 0 of 3 tracks goes to 2; with no
     * current track (-1) only ALL_TRACKS moves it, to the last track.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Shuffle draws uniformly from all indexes, the current one included. Otherwise -1 moves to 0,
     * and the last track stays current unless ALL_TRACKS wraps to 0; at the end, only ALL_TRACKS
     * changes the outcome.
     */
    public void advance(AdvanceType type) {
        if (items.isEmpty()) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = random.nextInt(items.size());
        }
        else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** Called once before syncing with the service; nothing needs preparing. */
    public static void ensureInitialized() {
    }

    /** True when an entry of the podcast's arrays is a feed, which must be fetched to expand. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Bounded by the shorter array; an entry counts only with a podcast type and a non-empty
        // file.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (new AudioItem.TrackType(types[i]).isPodcast() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Buffers the whole stream in memory, decodes it as UTF-8 and closes the stream even when
     * reading fails.
     */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    /**
     * Builds a playlist from track arrays; entries of type podcast are fetched and expanded into
     * their episodes. It can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /** Becomes the playlist's id. */
        public String playlistName;
        public SourceType sourceType = SourceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String title;
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        public String album;
        public String station;
        public int currentIndex = -1;
        public int position;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The flags are volatile so that cancel() from another thread is seen by the loops in
         * expand() and readRss() between entries and parser events.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistName, String title) {
            this.playlistName = playlistName;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        /**
         * Tracks are appended in array order, with each feed's episodes in place of its entry. A
         * missing track type gives TrackType(null), and a missing title or description gives "".
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = new AudioItem.TrackType(i < trackTypes.length ? trackTypes[i] : null);
                    if (type.isPodcast()) {
                        readFeed(files[i]);
                    }
                    else {
                        AudioItem item = new AudioItem();
                        item.fileUri = files[i];
                        item.title = i < titles.length ? titles[i] : "";
                        item.description = i < descriptions.length ? descriptions[i] : "";
                        item.trackType = type;
                        items.add(item);
                    }
                }
            }
            catch (IOException | XmlPullParserException e) {
                // The first failing feed stops the loop; the tracks gathered so far stay in the
                // list, but build() returns null because failed is set.
                e.printStackTrace();
                failed = true;
            }
            finally {
                // finished stays true after the run, so isPending() never reports this expander as
                // pending again.
                running = false;
                finished = true;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            // openConnection throws for a non-2xx answer, so only a successful response reaches
            // the parser; connect timeout 30 s, read timeout 60 s.
            HttpURLConnection connection = HttpDownloader.openConnection(url,
                    "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            // Null means the address is not http(s), e.g. a file: link.
            if (connection == null) {
                throw new IOException("Not an HTTP address: " + url);
            }
            try {
                InputStream in = connection.getInputStream();
                try {
                    readRss(in);
                }
                finally {
                    in.close();
                }
            }
            finally {
                connection.disconnect();
            }
        }

        /** Reads an RSS 2.0 channel: its own data fills the fields still empty, its items become tracks. */
        private void readRss(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Names are matched with their prefix, e.g. itunes:duration.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // A stack of open element names lets each end tag know its parent element, e.g.
            // whether a title belongs to the channel or to its image.
            Deque<String> path = new ArrayDeque<String>();
            StringBuilder text = new StringBuilder();
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            String feedTitle = null, feedDescription = null, feedLink = null, feedAuthor = null, feedImage = null;
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    path.push(name);
                    // Text is cleared at each start and end tag, so the value seen at an end tag
                    // is the text since the last tag, which is the content of a leaf element.
                    text.setLength(0);
                    if ("item".equals(name)) {
                        item = new AudioItem();
                    }
                    else if ("enclosure".equals(name) && item != null) {
                        // The enclosure's url attribute becomes the episode's file address, ""
                        // when the attribute is absent.
                        item.fileUri = attribute(parser, "url");
                    }
                    else if ("itunes:image".equals(name) && item == null && feedImage == null) {
                        feedImage = attribute(parser, "href");
                    }
                }
                else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                }
                else if (event == XmlPullParser.END_TAG) {
                    String name = path.pop();
                    String parent = path.peek();
                    String value = text.toString().trim();
                    text.setLength(0);
                    // While an item is open, every end tag inside it goes to that item, however
                    // deeply nested.
                    if (item != null) {
                        if ("item".equals(name)) {
                            // Only items with a non-empty file address become episodes; the others
                            // are dropped.
                            if (item.fileUri.length() > 0) {
                                episodes.add(item);
                            }
                            item = null;
                        }
                        else if ("title".equals(name)) {
                            item.title = value;
                        }
                        else if ("description".equals(name)) {
                            item.description = value;
                        }
                        else if ("pubDate".equals(name)) {
                            item.pubDate = value;
                        }
                        else if ("itunes:duration".equals(name)) {
                            item.durationSeconds = parseDuration(value);
                        }
                    }
                    else if ("channel".equals(parent)) {
                        if ("title".equals(name)) {
                            feedTitle = value;
                        }
                        else if ("description".equals(name)) {
                            feedDescription = value;
                        }
                        else if ("link".equals(name)) {
                            feedLink = value;
                        }
                        else if ("author".equals(name) || "itunes:author".equals(name)) {
                            feedAuthor = value;
                        }
                    }
                    else if ("image".equals(parent) && "url".equals(name)) {
                        // This assignment is unconditional, so an image url replaces an
                        // itunes:image read earlier, while an itunes:image read later is skipped
                        // because feedImage is already set.
                        feedImage = value;
                    }
                }
            }
            // Values already set on the expander are kept. With several feeds, the first non-empty
            // value wins, and a later feed fills only fields that are still empty.
            title = TextUtils.isEmpty(title) ? feedTitle : title;
            description = TextUtils.isEmpty(description) ? feedDescription : description;
            link = TextUtils.isEmpty(link) ? feedLink : link;
            author = TextUtils.isEmpty(author) ? feedAuthor : author;
            imageUrl = TextUtils.isEmpty(imageUrl) ? feedImage : imageUrl;
            for (AudioItem episode : episodes) {
                // Every episode takes the feed's author as artist and the feed's title as album,
                // "" when the feed lacks them.
                episode.artist = feedAuthor != null ? feedAuthor : "";
                episode.album = feedTitle != null ? feedTitle : "";
                items.add(episode);
            }
        }

        private static String attribute(XmlPullParser parser, String name) {
            String value = parser.getAttributeValue(null, name);
            return value != null ? value.trim() : "";
        }

        /** "h:mm:ss", "m:ss" or seconds; 0 when unreadable. */
        private static int parseDuration(String value) {
            int seconds = 0;
            try {
                for (String part : value.split(":")) {
                    // Each part shifts the total up by a factor of 60, e.g. "1:02:03" gives
                    // ((1)*60+2)*60+3 = 3723 and "90.5" gives 90. An empty part fails to parse, so
                    // the result is 0.
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }
            }
            catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // Call only after expand() has returned; items is not guarded against a run still in
            // progress.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistName;
            playlist.title = title;
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.station = station;
            playlist.position = position;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // A valid requested index is kept; otherwise the first track is used, or -1 when there
            // are no tracks, e.g. -1 with 4 tracks gives 0.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
            // For example "radio/show" gives the folder "radio". A leading slash as the only one,
            // or no slash at all, gives "".
            int slash = playlistName != null ? playlistName.lastIndexOf('/') : -1;
            playlist.assetFolder = slash > 0 ? playlistName.substring(0, slash) : "";
            playlist.ownerClassName = detailActivityClassName;
            // Takes the simple class name, e.g. "com.x.DetailScreen" gives "DetailScreen", and
            // falls back to the asset folder, so the field is never null.
            playlist.classNameFragment = detailActivityClassName != null
                    ? detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1) : playlist.assetFolder;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Loads and saves one playlist file (JSON in the app's files) together with its save time.
     */
    public static class PlaylistStore {

        public enum StoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Save time of the stored file, ms. */
        public long lastModified;
        /**
         * Volatile so that other threads see state changes made by load() and save().
         */
        public volatile StoreState state = StoreState.PENDING;
        private Playlist playlist;
        private JSONObject stored;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            if (state == StoreState.CANCELLED) {
                return;
            }
            state = StoreState.RUNNING;
            try {
                // The file layout is {"timestamp": ms, "playlist": {...}}, as written by save(). A
                // missing key or malformed JSON becomes an IOException with the state FAILED.
                JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
                lastModified = json.getLong("timestamp");
                stored = json.getJSONObject("playlist");
            }
            catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            // The state moves to FINISHED only while it is still RUNNING, so a state set by
            // another thread during the load is kept.
            if (state == StoreState.RUNNING) {
                state = StoreState.FINISHED;
            }
        }

        /** The playlist read by load, or null. */
        public Playlist readPlaylist(Context context) {
            // stored stays null until a load() has succeeded.
            if (stored == null) {
                return null;
            }
            JSONObject json = stored;
            Playlist result = new Playlist();
            // Keys read with a null fallback come back null when absent, matching fields that
            // save() omitted because they were null; the other keys default to "", 0 or -1.
            result.id = json.optString("id", null);
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            result.link = json.optString("link", null);
            result.author = json.optString("author", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.station = json.optString("station", null);
            result.album = json.optString("album", null);
            result.position = json.optInt("position");
            result.assetFolder = json.optString("assetFolder");
            result.ownerClassName = json.optString("ownerClassName", null);
            result.classNameFragment = json.optString("classNameFragment");
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // constant.
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = track.optString("title");
                item.description = track.optString("description");
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.fileUri = track.optString("fileUri");
                item.pubDate = track.optString("pubDate");
                item.durationSeconds = track.optInt("durationSeconds");
                item.trackType = new AudioItem.TrackType(track.optString("trackType"));
                result.items.add(item);
            }
            // The index is applied after the tracks are added so it is checked against them; an
            // out-of-range stored index becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String fileName) throws IOException {
            // Needs the playlist given to the constructor; the no-argument store is only for
            // loading.
            state = StoreState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("fileUri", item.fileUri)
                            .put("pubDate", item.pubDate).put("durationSeconds", item.durationSeconds)
                            .put("trackType", item.trackType.type));
                }
                // org.json drops a key whose value is null, so null fields are simply absent from
                // the file.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("link", playlist.link).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("station", playlist.station).put("album", playlist.album)
                        .put("position", playlist.position).put("assetFolder", playlist.assetFolder)
                        .put("ownerClassName", playlist.ownerClassName).put("classNameFragment", playlist.classNameFragment)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // The save time is taken before the file is opened and is the same value written
                // as "timestamp".
                lastModified = System.currentTimeMillis();
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(new JSONObject().put("timestamp", lastModified).put("playlist", json).toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                state = StoreState.FINISHED;
            }
            catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }
    }
}
