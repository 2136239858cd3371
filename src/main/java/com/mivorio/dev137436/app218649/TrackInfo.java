package com.mivorio.dev137436.app218649;

/**
 * What is known about a track: the tags of a file (title, artist, album, year, duration in ms as
 * text, genre) or the status of a live stream (its song title, online flag, listener counts and
 * bitrate). A failed lookup is the shared {@link #empty()} instance.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String duration;
    public String genre;

    /** 0 = stream offline, any other value = online. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song title: the file's title tag or the stream's current song, never null. */
    public String getSongTitle() {
        return title != null ? title : "";
    }

    public static final class Builder {
        private final TrackInfo info = new TrackInfo();

        public Builder title(String title) {
            info.title = title;
            return this;
        }

        public Builder artist(String artist) {
            info.artist = artist;
            return this;
        }

        public Builder album(String album) {
            info.album = album;
            return this;
        }

        public Builder year(String year) {
            info.year = year;
            return this;
        }

        public Builder duration(String duration) {
            info.duration = duration;
            return this;
        }

        public Builder genre(String genre) {
            info.genre = genre;
            return this;
        }

        public TrackInfo build() {
            return info;
        }
    }
}
