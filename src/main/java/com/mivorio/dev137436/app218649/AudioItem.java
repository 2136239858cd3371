package com.mivorio.dev137436.app218649;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a local file, a remote episode or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, written as its type string in R.array.Podcast1622N_track_types.
     */
    public static final class TrackType {
        /** A podcast feed (RSS 2.0) that expands into its episodes. */
        public static final String PODCAST = "podcast";
        /** A remote audio file, played through the cache or streamed. */
        public static final String AUDIO = "audio";
        /** A live stream, only streamed. */
        public static final String LIVE_STREAM = "stream";
        /** An audio file bundled in the playlist's asset folder. */
        public static final String ASSET = "asset";

        public final String type;

        public TrackType(String type) {
            this.type = type != null ? type : AUDIO;
        }

        public boolean isLiveStream() {
            return LIVE_STREAM.equals(type);
        }

        boolean isPodcast() {
            return PODCAST.equals(type);
        }
    }

    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    /** Address of the track: asset name, file path or URL. */
    public String fileUri = "";
    /** Publication date as the feed gives it. */
    public String pubDate = "";
    public int durationSeconds;
    public TrackType trackType = new TrackType(TrackType.AUDIO);

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        fileUri = in.readString();
        pubDate = in.readString();
        durationSeconds = in.readInt();
        trackType = new TrackType(in.readString());
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Bundled asset, played directly. */
    public boolean isAsset() {
        return TrackType.ASSET.equals(trackType.type);
    }

    /** Local file, played directly. */
    public boolean isLocalFile() {
        return fileUri != null && (fileUri.startsWith("/") || fileUri.startsWith("file:"));
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    /** Remote episode that goes through the cache. */
    public boolean isDownloadable() {
        return TrackType.AUDIO.equals(trackType.type) && !TextUtils.isEmpty(fileUri) && !isLocalFile();
    }

    /** Same address; false for null. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && TextUtils.equals(fileUri, other.fileUri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(fileUri);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        out.writeString(trackType.type);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
