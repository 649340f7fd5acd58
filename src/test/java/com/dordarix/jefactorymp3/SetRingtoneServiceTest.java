/*
 * Runs the ringtone service once per test on the test thread with the activity's extras, recording
 * which local broadcasts reach a receiver for its two result actions. The success case reads the
 * default alarm back from RingtoneManager, finds its media store entry and compares the copied
 * file with the asset. The failure case checks that an unknown type broadcasts only an error and
 * leaves the media store empty.
 */
package com.dordarix.jefactorymp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 8: SetRingtoneService copies a track and makes it the default sound of a type, telling the
 * activity's receiver how it went.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio485815/playlist_917393_683406_485815";
    private static final AudioItem FIRST_TRACK = new AudioItem("First track",
            "A short tone in the app", "first_track.mp3", AudioItem.Type.ASSET);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action names in arrival order, from the receiver that setRingtone registers.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Hands the service the extras as the activity does and gathers what it broadcasts to the
     * activity's filter.
     */
    private void setRingtone(AudioItem item, int type) {
        // Registered anew on each call; each test calls setRingtone once, so it has one receiver.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.dordarix.jefactorymp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dordarix.jefactorymp3.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.dordarix.jefactorymp3.SetRingtoneService.RINGTONE_TYPE", type);
        // Built with the intent so the service sees it as its start intent, then handed it
        // directly instead of through a worker thread.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent)
                .create().get();
        service.onHandleIntent(intent);
        // Local broadcasts arrive through the main looper, so broadcasts is complete only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultAlarm() throws Exception {
        setRingtone(FIRST_TRACK, RingtoneManager.TYPE_ALARM);

        // Exactly one broadcast, so a success is not also followed by an error.
        assertEquals(Collections.singletonList(SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
        // the default alarm is the media store's alarm entry for the copy in the alarms folder
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        File copy;
        // The data column gives the copy's path and the is_alarm column its alarm flag, both from
        // the single row the default alarm URI points to.
        try (Cursor entry = context.getContentResolver().query(alarm, new String[]{
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            copy = new File(entry.getString(0));
            assertEquals(1, entry.getInt(1));
        }
        // Only the last folder of the path is compared, so any location ending in the alarms
        // directory passes.
        assertEquals(Environment.DIRECTORY_ALARMS, copy.getParentFile().getName());
        try (InputStream asset = context.getAssets().open(FOLDER + "/first_track.mp3")) {
            // Byte-for-byte equal, so the copy is whole and unaltered.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void unknownRingtoneTypeGivesError() {
        // 99 is none of RingtoneManager's type constants.
        setRingtone(FIRST_TRACK, 99);

        assertEquals(Collections.singletonList(SetRingtoneService.ACTION_ERROR), broadcasts);
        // nothing was entered or copied
        try (Cursor entries = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The external audio table has no rows, so the service entered no copy.
            assertEquals(0, entries.getCount());
        }
    }
}
