/*
 * Thread-safe map from an episode URL to its CacheItem, which holds the state, the downloaded
 * flag, the file path and the play position, behind the PageCache interface. Reads return defaults
 * for unknown URLs, while every write goes through entry, which creates the item on first use.
 * Writes that change the state notify the single listener after the lock is released. The whole
 * map is serialised as one JSON object keyed by URL, both for storage and for Parcel transfer.
 */
package com.mivorio.dev137436.app218649;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache as a map from an episode's address to its CacheItem. It travels between the
 * cache service and its saver and loader as a Parcelable, and is stored as JSON.
 */
public class AudioCacheMap implements PageCache, Parcelable {
    /** Placeholder for "no map held". */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Keyed by the episode URL and guarded by this object's monitor in each method that reads or
     * writes it.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the item for url, adding an empty one first if there is none. Callers must already
     * hold the lock.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Reads the field once, so a concurrent addListener(null) cannot clear it between the check
     * and the call. It is called outside synchronized, so the listener runs without the map
     * locked.
     */
    private void stored(String url, CacheItem.CacheState state) {
        Listener l = listener;
        if (l != null) {
            l.onItemStored(url, state);
        }
    }

    @Override
    public synchronized boolean isCached(String url) {
        return items.containsKey(url);
    }

    /** True when the item's file is downloaded and stored. */
    @Override
    public synchronized boolean isExpired(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /** Where the file of url is (or will be) stored. */
    @Override
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        if (item != null && item.filePath.length() > 0) {
            return item.filePath;
        }
        // Without a stored path the name is derived from the hex of the URL's hash, an underscore
        // and the file name guessed from the URL. For example, a URL ending in /ep1.mp3 gives the
        // hash in hex followed by _ep1.mp3, inside the storage folder.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getStoragePath(), name).getAbsolutePath();
    }

    @Override
    public synchronized String getUrl(String filePath) {
        // Linear scan over all items; the first one whose path matches wins, and a path that
        // matches nothing yields an empty string.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (e.getValue().filePath.equals(filePath)) {
                return e.getKey();
            }
        }
        return "";
    }

    @Override
    public synchronized CacheItem.CacheState getItemType(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gets a fresh empty item, and nothing is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void putItemType(String url, CacheItem.CacheState state) {
        synchronized (this) {
            entry(url).state = state;
        }
        stored(url, state);
    }

    @Override
    public String getStoragePath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "app218649").getAbsolutePath();
    }

    /** Sets the one listener; null removes it. */
    @Override
    public void addListener(Listener l) {
        listener = l;
    }

    /** Saved play position in ms, 0 when none. */
    @Override
    public synchronized int getInt(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.position : 0;
    }

    @Override
    public synchronized void putInt(String url, int value) {
        entry(url).position = value;
    }

    @Override
    public void putIntWithType(String url, int value, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(url);
            item.position = value;
            item.state = state;
        }
        stored(url, state);
    }

    /** Stored path of the downloaded file. */
    @Override
    public synchronized String getString(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.filePath : "";
    }

    @Override
    public synchronized void putString(String url, String value) {
        // A null path is stored as empty so that getFilePath and getUrl never see null.
        entry(url).filePath = value != null ? value : "";
    }

    @Override
    public synchronized void putBoolean(String url, boolean value) {
        entry(url).downloaded = value;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // Each item becomes an object with the state name, the downloaded flag, the file path
            // and the position; fromJson reads back the same four keys.
            json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("downloaded", item.downloaded)
                    .put("filePath", item.filePath).put("position", item.position));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String url = keys.next();
            JSONObject o = json.getJSONObject(url);
            CacheItem item = map.entry(url);
            // valueOf needs the exact enum name that toJson wrote. An unknown name throws
            // IllegalArgumentException, which is not a JSONException.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.downloaded = o.getBoolean("downloaded");
            item.filePath = o.getString("filePath");
            item.position = o.getInt("position");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            out.writeString(toJson().toString());
        }
        catch (JSONException e) {
            // writeToParcel cannot throw checked exceptions, so a JSON failure is rethrown
            // unchecked. Only the items travel in the parcel; the listener is not written.
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            }
            catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
