package com.mivorio.dev137436.app218649;

import android.os.Environment;

/**
 * State of the external storage that holds downloaded episodes.
 */
public final class StorageUtils {
    private StorageUtils() {}

    /** External storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** External storage can at least be read, so a downloaded mark may stay. */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued downloads may be restarted: the storage they write to is writable. */
    public static boolean isAutoDownloadEnabled() {
        return isExternalStorageAvailable();
    }
}
