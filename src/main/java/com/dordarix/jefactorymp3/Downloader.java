package com.dordarix.jefactorymp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one HTTP(S) url into a file, reporting the announced size and the progress chunk by
 * chunk to a callback that may stop it.
 */
final class Downloader {

    /**
     * Receives the size and progress of a download and decides whether it goes on.
     */
    interface DownloadCallback {
        /**
         * Bytes read between two progress reports.
         */
        int getChunkSize();

        /**
         * Reports the bytes read so far; returning true stops the download.
         */
        boolean onProgress(long bytes);

        /**
         * Reports the length the server announced, 0 when it gave none.
         */
        void setTotalBytes(long bytes);
    }

    private Downloader() {
    }

    /**
     * Requests the url with the given Accept header and writes the reply to the file. A reply
     * whose MIME type is listed as unacceptable, or an error status, throws an IOException before
     * the file is created. Progress is reported each time a chunk has been read and once at the
     * end; a download stopped by the callback or broken by an error leaves no file behind.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is compared as "text/html"
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " from " + fromUri);
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                boolean stopped = false;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= callback.getChunkSize()) {
                        reported = bytes;
                        stopped = callback.onProgress(bytes);
                    }
                }
                if (!stopped && bytes > reported) {
                    stopped = callback.onProgress(bytes);
                }
                complete = !stopped;
            } finally {
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
