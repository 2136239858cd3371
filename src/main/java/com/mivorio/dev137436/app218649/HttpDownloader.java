package com.mivorio.dev137436.app218649;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP GET of a file with progress reports.
 */
public final class HttpDownloader {

    public interface ProgressCallback {
        /** Bytes written so far; returns true to stop the download. */
        boolean onProgress(long bytesDownloaded);

        /** Size of the file, once, when the server states it. */
        void addBytes(long count);
    }

    private HttpDownloader() {}

    /**
     * Connects and checks the response. Returns null for an address that is not http(s); throws
     * an IOException with the server's status for a failed request.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> requestProperties,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (requestProperties != null) {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** True when the response's content type is one of contentTypes (parameters ignored). */
    public static boolean hasContentType(HttpURLConnection c, Collection<String> contentTypes) {
        String type = c.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        for (String contentType : contentTypes) {
            if (type.equals(contentType.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to target. A stopped or failed download leaves no partial file.
     */
    public static void download(HttpURLConnection c, File target, ProgressCallback callback) throws IOException {
        long length = c.getContentLength();
        if (callback != null && length > 0) {
            callback.addBytes(length);
        }
        boolean complete = false;
        InputStream in = c.getInputStream();
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[16384];
            long done = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (callback != null && callback.onProgress(done)) {
                    return;
                }
            }
            complete = true;
        }
        finally {
            if (out != null) {
                out.close();
            }
            in.close();
            c.disconnect();
            if (!complete && out != null) {
                target.delete();
            }
        }
    }
}
