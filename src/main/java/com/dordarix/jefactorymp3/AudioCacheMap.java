package com.dordarix.jefactorymp3;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's records keyed by source uri. The downloaded files live in a folder of the
 * device's external storage; the map itself is written whole to one of the app's private files by
 * AudioCacheSaver and AudioCacheUpdater and read back by AudioCacheLoader. The callbacks are not
 * written.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Told how a delete of a cached file ended.
     */
    public interface Callback {
        void onDeleteResult(String file, String filePath, boolean status);
    }

    /**
     * A shared map with no callbacks; a service replaces it with a map of its own.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    transient Callback callback;
    transient AudioCacheInterface.StatusListener statusListener;
    /**
     * Synchronized, so a saver may write the map on its own thread while the service changes it.
     */
    private final Map<String, CacheItem> items = Collections.synchronizedMap(
            new HashMap<String, CacheItem>());

    AudioCacheMap(Callback callback) {
        this.callback = callback;
    }

    /**
     * Reads a map written by write from the app's private file of that name.
     */
    static AudioCacheMap read(Context context, String fileName)
            throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to the app's private file of that name, replacing it.
     */
    final void write(Context context, String fileName) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    /**
     * The folder of the downloaded files: "AudioCache" in the external storage's music folder.
     */
    final String getCacheDirPath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the uri's file, prefixed by the uri's hash so that
     * two uris with the same file name do not share a file.
     */
    final String createFilePath(String fromUri) {
        String name = Integer.toHexString(fromUri.hashCode()) + "_"
                + URLUtil.guessFileName(fromUri, null, null);
        return new File(getCacheDirPath(), name).getAbsolutePath();
    }

    final boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The uri's record, or an empty item when the map does not hold the uri.
     */
    final CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    final CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    final boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    /**
     * The path of the uri's file, an empty string when none is known.
     */
    final String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    final void setFilePath(String fromUri, String filePath) {
        obtain(fromUri).filePath = filePath;
    }

    final void setRetained(String fromUri, boolean retain) {
        obtain(fromUri).downloaded = retain;
    }

    final void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    /**
     * Sets the status, adding the uri when needed; the status listener hears of real changes
     * only.
     */
    final void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = obtain(fromUri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    /**
     * Adds the other map's records to this one; where both hold a uri, the other map's record
     * wins.
     */
    final void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem obtain(String fromUri) {
        synchronized (items) {
            CacheItem item = items.get(fromUri);
            if (item == null) {
                item = new CacheItem();
                items.put(fromUri, item);
            }
            return item;
        }
    }
}
