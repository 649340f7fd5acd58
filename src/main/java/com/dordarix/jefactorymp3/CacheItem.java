package com.dordarix.jefactorymp3;

import java.io.Serializable;

/**
 * The download cache's record of one source uri: where its file is kept, whether that file is
 * retained as a finished download, the item's status and its saved playback position.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The download and playback states an item goes through; they travel by name in the cache
     * service's STATUS_CHANGE broadcasts.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * True while the file at filePath is kept as a finished download.
     */
    public boolean downloaded;
    public String filePath = "";
    public Status status = Status.NONE;
    /**
     * Saved playback position in milliseconds.
     */
    public int progress;

    /**
     * A new item with no file, status NONE and position 0, for uris the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
