package com.dordarix.jefactorymp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download in a cache file that is not the cache service's current one:
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the map named by AUDIO_CACHE_FILENAME (the one
 * AudioCacheService holds, else the one in the private file, else a new one) and writes that map
 * to its file. It then broadcasts SAVED, or ERROR when that fails, with all the extras it was
 * given. Started as a foreground service, it enters the foreground when created.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dordarix.jefactorymp3.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dordarix.jefactorymp3.extra.KEY");
        String action = "com.dordarix.jefactorymp3.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = getFileStreamPath(fileName).exists()
                        ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            }
            cache.setFilePath(key, intent.getStringExtra("com.dordarix.jefactorymp3.extra.PATH"));
            cache.setRetained(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            action = "com.dordarix.jefactorymp3.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
