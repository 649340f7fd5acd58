package com.dordarix.jefactorymp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title of a remote track from its metadata, fetched from the track's URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(ResultTarget target) {
        super(target);
    }

    @Override
    protected DataResult read(String uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A network source needs the form with headers; the one-argument form takes files.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return songTitleOf(retriever);
        } finally {
            retriever.release();
        }
    }
}
