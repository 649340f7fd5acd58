package com.dordarix.jefactorymp3;

/**
 * How the player gets remote tracks: STREAM plays them from the network.
 */
enum PodcastPlaybackMode {
    STREAM
}
