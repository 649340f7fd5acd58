/*
 * Reads the player's playback mode from the app's default preferences; when none is stored, STREAM
 * is used.
 */
package com.dordarix.jefactorymp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's settings, in the app's default preferences.
 */
final class PodcastPreferences {
    private static final String PLAYBACK_MODE = "podcast_playback_mode";

    private PodcastPreferences() {
    }

    static PodcastPlaybackMode getPlaybackMode(Context context) {
        // Enum.valueOf throws IllegalArgumentException when the stored name matches no constant.
        return PodcastPlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PodcastPlaybackMode.STREAM.name()));
    }
}
