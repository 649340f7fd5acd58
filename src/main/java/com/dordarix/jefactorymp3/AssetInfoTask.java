/*
 * Reads a track's title from an asset's embedded metadata: read points a MediaMetadataRetriever at
 * the asset's byte range and leaves building the result to songTitleOf.
 */
package com.dordarix.jefactorymp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of an asset track from its metadata, through the asset's file descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(ResultTarget target) {
        super(target);
    }

    @Override
    protected DataResult read(AssetFileDescriptor fd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor source = fd) {
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
            return songTitleOf(retriever);
        } finally {
            retriever.release();
        }
    }
}
