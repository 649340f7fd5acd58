package com.dordarix.jefactorymp3;

/**
 * Receives a track's metadata once read; null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
