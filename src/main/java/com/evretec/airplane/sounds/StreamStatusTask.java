/*
 * Runs as an AsyncTask: doInBackground fetches the status page of the first address's server off
 * the main thread, and onPostExecute hands the result to the listener. Any failure, from a bad
 * address to a non-200 reply or an unparsable body, ends in TrackMetadata.none() rather than an
 * exception.
 */
package com.evretec.airplane.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page ("/7.html") of the server of a live stream's address and parses it
 * into TrackMetadata; none() when it cannot be fetched or parsed.
 */
public class StreamStatusTask extends TrackInfoLoader<String, TrackMetadata> {
    private static final int TIMEOUT_MS = 10000;

    public interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Listener listener;

    public StreamStatusTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... addresses) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(addresses[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The servers answer the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.none();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The size is checked before each write, so the body stops growing once it reaches
                // 65536 bytes; one last chunk of up to 4096 bytes may still pass that bound.
                for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return TrackMetadata.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.none();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
