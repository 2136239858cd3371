package com.mivorio.dev137436.app218649;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's status page ("/7.html" on the stream's host
 * and port: current listeners, online flag, peak, maximum and unique listeners, bitrate and song
 * title, comma-separated). The result goes to the callback or listener on the main thread, a
 * failure as TrackInfo.empty(); the listener is also told the failed stream url, with code -1 when
 * the page could not be read and -3 when it is not a status page.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    /** Per-item listener: the result, and the status codes of a failed fetch. */
    public interface PlaylistListener {
        void onAllDownloadsDone(TrackInfo trackInfo);

        void onStatus(String url, int code);
    }

    private InfoCallback callback;
    private PlaylistListener listener;

    public MetadataFetchTask(InfoCallback callback) {
        this.callback = callback;
    }

    public MetadataFetchTask(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        String text;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server answers a player with the stream itself; a browser gets the status page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; body.size() < 8192 && (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                text = body.toString("ISO-8859-1");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            reportStatus(url, -1);
            return TrackInfo.empty();
        }
        String[] fields = text.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "")
                .replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            TrackInfo info = new TrackInfo.Builder().title(fields[6]).build();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (RuntimeException e) {
            reportStatus(url, -3);
            return TrackInfo.empty();
        }
    }

    private void reportStatus(String url, int code) {
        if (listener != null) {
            listener.onStatus(url, code);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onTrackInfoLoaded(trackInfo);
        } else if (listener != null) {
            listener.onAllDownloadsDone(trackInfo);
        }
    }
}
