package com.dordarix.jefactorymp3;

import android.app.PendingIntent;

/**
 * What the download cache offers its bound clients: the records kept per source uri, and
 * downloads and deletes of the cached files.
 */
public interface AudioCacheInterface {

    /**
     * Told of every status change of an item.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    /**
     * Saves the playback position of the uri.
     */
    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status s);

    /**
     * Marks the uri's file as kept (a finished download) or released.
     */
    void setRetained(String fromUri, boolean retain);

    String getFilePath(String fromUri);

    /**
     * True when the uri's file is kept as a finished download.
     */
    boolean isCached(String fromUri);

    boolean enqueueDownload(String fromUri);

    boolean hasItem(String fromUri);

    CacheItem getItem(String fromUri);

    /**
     * Deletes the uri's cached file; false when nothing was attempted.
     */
    boolean deleteCached(String fromUri);

    /**
     * Downloads the uri into the cache; with autoplay the intent is sent once the file is there.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);
}
