package com.dordarix.jefactorymp3;

/**
 * A track's metadata as the track-info dialog shows it.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
