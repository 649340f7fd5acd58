/*
 * Drives the playlist manager service as the activity does, by calling its intent handler directly
 * with LOAD, EXPAND, SAVE and CANCEL requests and collecting the local broadcasts it answers with.
 * Each test starts from an empty current playlist and a fresh service. It then checks the
 * broadcast names and status extras, the manager's class-wide current playlist and the status read
 * back for the saved file. The tests cover a missing file, expanding a list into its tracks,
 * saving, reloading with modes and position, the maximum-age check and how a cancel affects the
 * requests after it.
 */
package com.dordarix.jefactorymp3;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 13: the playlist manager run by the intents the activity sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PREFIX = "com.dordarix.jefactorymp3.Audio485815.PlaylistManager.";
    static final String EXTRA = "com.dordarix.jefactorymp3.PlaylistManager.extra.";
    static final String FILE = "Audio485815_playlist.json";
    static final String FOLDER = "Audio485815/playlist_917393_683406_485815";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, used as a maximum age that a file saved during
     * the test does not exceed.
     */
    private static final long DAY = 86400000L;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; handle clears it before each request so it holds
     * only that request's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private Audio485815_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Listens for every outcome the manager can broadcast, so an extra or missing broadcast
        // changes the list a test compares.
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent filter matches only when every category of the intent is in it, so broadcasts
        // that carry the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is set through a static method and so outlives a test; clearing it
        // keeps one test's list from reaching the next.
        Audio485815_PlaylistManager.setCurrentPlaylist(null);
        // create() runs only onCreate; the tests feed requests to onHandleIntent themselves, on
        // the test thread.
        manager = Robolectric.buildService(Audio485815_PlaylistManager.class).create().get();
    }

    /**
     * The list without tracks the activity hands the manager before it expands.
     */
    static Playlist listToExpand(Context context) {
        // With no tracks yet, the built list names only the folder its files lie in, how it is
        // made and the activity it belongs to; EXPAND fills in the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = FOLDER;
        expander.kind = Playlist.Kind.AUTOMATIC;
        expander.activityClassName = "com.dordarix.jefactorymp3.Audio485815";
        return expander.build();
    }

    static Intent intent(Context context, String action) {
        return new Intent(PREFIX + "action." + action, null, context, Audio485815_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    static Intent expandAndSave(Context context) {
        return intent(context, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio485815_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio485815_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio485815_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio485815_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(long maxAge) {
        return intent(context, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Runs the request as the service's worker thread does; gives the broadcasts' names and
     * status extras.
     */
    private List<String> handle(Intent intent) {
        received.clear();
        // Local broadcasts are handed to receivers from the main looper, so they are in received
        // only after the idle below.
        manager.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Cuts PREFIX and the ten characters of "broadcast.", so PREFIX + "broadcast.ERROR"
            // with status CANCELLED_LOADING becomes "ERROR CANCELLED_LOADING".
            names.add(broadcast.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void loadsNothingThenExpandsSavesAndLoadsTheListBack() {
        // the arrays hold a playlist entry, so the activity goes through the manager
        assertTrue(Playlist.isExpandable(context));
        // No file has been saved yet, so even a day's maximum age finds nothing.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load(DAY)));

        Audio485815_PlaylistManager.setCurrentPlaylist(listToExpand(context));
        // With SAVE_AFTER_EXPANDING set, one request yields both broadcasts, the expansion first.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandAndSave(context)));
        Playlist expanded = Audio485815_PlaylistManager.getCurrentPlaylist();
        // the .m3u entry gives way to the track it lists
        assertEquals(asList("First track", "Second track", "Remote track", "Live stream", "Third track"),
                titles(expanded));
        // Index 4 is the fifth title, "Third track", an asset named by its file name alone.
        AudioItem third = expanded.getItem(4);
        assertEquals("third_track.mp3", third.uri);
        assertEquals(AudioItem.Type.ASSET, third.type);
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(3).type);
        assertEquals(PlaylistStatus.SAVED, Audio485815_PlaylistManager.readStatus(context));

        // the activity saves its list with its own modes and position
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.setCurrentIndex(2);
        // SAVE carries only the file name; the reload below shows the changed repeat mode and
        // position reached the file.
        assertEquals(asList("PLAYLIST_SAVED"), handle(intent(context, "SAVE")));

        // Clearing the current playlist makes the following load the only source of what is
        // compared.
        Audio485815_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(load(DAY)));
        // A file written moments ago is within a day's age, so once loaded its status reads FRESH
        // instead of SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio485815_PlaylistManager.readStatus(context));
        Playlist loaded = Audio485815_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertEquals(FOLDER, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(expanded.isSameAs(loaded));
    }

    @Test
    public void aFileOlderThanTheMaximumAgeIsStaleUnlessNoAgeIsAsked() throws InterruptedException {
        Audio485815_PlaylistManager.setCurrentPlaylist(listToExpand(context));
        handle(expandAndSave(context));
        // Sleeps so the file is surely more than 1 ms old when the next load checks it.
        Thread.sleep(5);

        // A maximum age of 1 ms with at least 5 ms gone gives STALE and leaves the list unloaded.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), handle(load(1)));
        // the load the activity hands the player for a finished download asks no age
        assertEquals(asList("PLAYLIST_LOADED"), handle(Audio485815_PlaylistManager.createLoadIntent(context, FILE)));
    }

    @Test
    public void aCancelDropsTheRequestsStillToCome() {
        Playlist saved = listToExpand(context);
        Audio485815_PlaylistManager.setCurrentPlaylist(saved);
        // Saving first leaves a file on disk, so the load below would find it if the cancel had no
        // effect.
        handle(intent(context, "SAVE"));

        // The cancel goes through onStartCommand, as a started request would, not through
        // onHandleIntent like the other requests.
        manager.onStartCommand(intent(context, "CANCEL"), 0, 1);
        assertEquals(asList("ERROR CANCELLED_LOADING"), handle(load(DAY)));
        // the manager then also reports the expansion it did not make as an error
        assertEquals("ERROR CANCELLED_EXPANDING", handle(expandAndSave(context)).get(0));
        // Neither cancelled request replaced the current playlist.
        assertEquals(saved, Audio485815_PlaylistManager.getCurrentPlaylist());
    }
}
