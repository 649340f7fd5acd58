package com.dordarix.jefactorymp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Background fetch behind the track-info dialog: reads the first parameter off the UI thread and
 * hands the result to its target on the UI thread. Whatever fails to be read (an exception, or
 * read() giving null) is handed on as DataResult.empty(). A cancelled task hands nothing on: the
 * caller that cancels it has already dropped the dialog.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, DataResult> {

    /**
     * Receives the result on the UI thread.
     */
    public interface ResultTarget {
        void onResult(DataResult result);
    }

    private static final String TAG = "TrackInfoTask";

    private final ResultTarget target;

    protected TrackInfoTask(ResultTarget target) {
        this.target = target;
    }

    /**
     * Reads what the task is for from its parameter; may throw or give null when nothing could be
     * read.
     */
    protected abstract DataResult read(P param) throws Exception;

    @Override
    protected final DataResult doInBackground(P... params) {
        try {
            DataResult result = read(params[0]);
            return result != null ? result : DataResult.empty();
        } catch (Exception e) {
            Log.w(TAG, "Track info could not be read", e);
            return DataResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DataResult result) {
        target.onResult(result);
    }

    /**
     * The title from the metadata of the retriever's data source as the song title, or null when
     * the source has none.
     */
    static DataResult songTitleOf(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null ? new DataResult(title) : null;
    }
}
