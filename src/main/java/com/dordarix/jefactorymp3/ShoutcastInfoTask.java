package com.dordarix.jefactorymp3;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's figures from its SHOUTcast v1 server's status page, "/7.html" at the root
 * of the stream's server. The page's body holds "current listeners,stream status,peak listeners,
 * max listeners,unique listeners,bitrate,song title"; the song title is the rest of the body and
 * may hold commas itself. A page without that body, or a server that can't be reached, gives
 * DataResult.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * A status page is a few hundred bytes; reading stops past this, so a server that answers
     * with its stream instead can't hold the task.
     */
    private static final int MAX_PAGE_CHARS = 8192;

    public ShoutcastInfoTask(ResultTarget target) {
        super(target);
    }

    @Override
    protected DataResult read(String streamUri) throws IOException {
        URL statusUrl = new URL(new URL(streamUri), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // SHOUTcast v1 serves the status page only to browsers, its stream to anything else.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return parse(page.toString());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The figures of a status page, or null when the page is not one.
     */
    private static DataResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            DataResult result = new DataResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
