package com.dordarix.jefactorymp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map that AudioCacheService holds under FILENAME to the app's private file of
 * that name, then broadcasts SAVED, or ERROR when there is no such map or the write fails, with
 * FILENAME. It is started as a foreground service and so enters the foreground when created.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A silent notification on the cache service's channel, for the cache writers' foreground
     * state.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Its own id, so ending this foreground state leaves the download notification alone.
        startForeground(1, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
        String action = "com.dordarix.jefactorymp3.AudioCacheSaver.broadcast.SAVED";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            if (cache == null) {
                action = "com.dordarix.jefactorymp3.AudioCacheSaver.broadcast.ERROR";
            } else {
                cache.write(this, fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            action = "com.dordarix.jefactorymp3.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dordarix.jefactorymp3.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
