/*
 * Each run works on the first URI only. It derives the stats page URL from that URI, connects,
 * checks the HTTP status, reads a capped amount of the page and parses the stats line in its body.
 * Every failure step records errorCode and returns StreamMetadata.empty(). The uri and errorCode
 * fields carry the outcome from the background step to onPostExecute, which reports to the
 * listener. One instance therefore serves one run.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server how the stream is doing. A SHOUTCAST v1 server answers at
 * /7.html on the stream's host and port with one line in the page body: current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class ShoutcastLoadTask extends TrackInfoLoader<String, StreamMetadata> {
    /**
     * Told on the main thread: first onError when the page could not be had, then always
     * onMetadata, with StreamMetadata.empty() after an error.
     */
    public interface StreamMetadataListener {
        void onMetadata(StreamMetadata metadata);

        /**
         * @param uri  the stream URI that was asked about
         * @param code -1 the answer is not a stats page, -3 no connection to the server, -2 the
         *             answer broke off or the URI is not a URL, else the server's HTTP status
         */
        void onError(String uri, int code);
    }

    /**
     * The codes are negative so they cannot collide with HTTP statuses, which are positive.
     */
    static final int NOT_STATS_PAGE = -1;
    private static final int NOT_READ = -2;
    static final int NO_CONNECTION = -3;
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The page is a few hundred bytes; a server that streams audio at this path is not read on.
     */
    private static final int MAX_PAGE_CHARS = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final StreamMetadataListener listener;
    private String uri;
    /**
     * Set in the background, read in onPostExecute; 0 while there is no error.
     */
    private int errorCode;

    public ShoutcastLoadTask(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
        } catch (IOException | ClassCastException e) {
            errorCode = NOT_READ;
            return StreamMetadata.empty();
        }
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A SHOUTCAST v1 server sends the stream itself, not the page, to a client that is not a
        // browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Refused, unreachable or timed-out connections land here and become NO_CONNECTION.
            connection.connect();
        } catch (IOException e) {
            errorCode = NO_CONNECTION;
            return StreamMetadata.empty();
        }
        try {
            // Any status but 200 is reported as the status itself, e.g. 404.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = status;
                return StreamMetadata.empty();
            }
            StreamMetadata metadata = parse(read(connection));
            if (metadata == null) {
                errorCode = NOT_STATS_PAGE;
                return StreamMetadata.empty();
            }
            return metadata;
        } catch (IOException e) {
            errorCode = NOT_READ;
            return StreamMetadata.empty();
        } finally {
            // Runs on every outcome after the connect, so the connection is always released.
            connection.disconnect();
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            // The cap is checked before each read, so the text can pass it by up to 1023 chars: at
            // 8191 chars, one more 1024-char read gives 9215.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /**
     * @return null when the page does not hold the stats line. The song title is the last field
     * and may itself hold commas.
     */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // DOTALL lets the body span lines, and the reluctant match stops at the first closing body
        // tag.
        if (!body.find()) return null;
        // The limit of 7 leaves commas inside the title: "12,1,40,100,9,128,Song, Live" gives the
        // title "Song, Live".
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // trim allows spaces around numbers; a non-integer in any of the first six fields
                // means this is not a stats page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // errorCode is still 0 only on success.
        if (errorCode != 0) listener.onError(uri, errorCode);
        listener.onMetadata(metadata);
    }
}
