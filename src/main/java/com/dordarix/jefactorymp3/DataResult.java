package com.dordarix.jefactorymp3;

/**
 * What a track-info task read. For a live stream these are the figures of its server's status
 * page; for a file only the song title is set, from the file's title metadata, and the figures
 * stay 0. The shared empty() instance stands for "nothing could be read" and is told apart by
 * identity.
 */
public class DataResult {
    private static final DataResult EMPTY = new DataResult("");

    /**
     * 1 while the server has a source on the air, 0 when it has none.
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
    private final String songTitle;

    /**
     * A null title is kept as "".
     */
    DataResult(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static DataResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
