package com.dordarix.jefactorymp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache map from the app's private file named by FILENAME and puts it into
 * AudioCacheService's table under that name. It then broadcasts LOADED, FILE_NOT_FOUND when the
 * file does not exist, or ERROR, each with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
        String action = "com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.LOADED";
        try {
            // The map is in the table before LOADED goes out, so the service finds it by name.
            AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            action = "com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            action = "com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dordarix.jefactorymp3.extra.FILENAME", fileName);
        reply.putExtra("com.dordarix.jefactorymp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dordarix.jefactorymp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
