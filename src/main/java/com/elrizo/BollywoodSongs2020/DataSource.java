/*
 * Downloads a url's whole body into memory on a new thread and hands it to a callback. fetch
 * starts a thread named DataSource that runs read and passes its result, or null, to onResult.
 * read reports any failure through onError first, so a callback sees the error before the null
 * result. Callbacks therefore run on that background thread, never on the caller's thread.
 */
package com.elrizo.BollywoodSongs2020;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the bytes at an http, https or file url off the main thread. Every fetch ends with one
 * onResult call, with null after a failure; onError comes first with -1 for a failed connection
 * or read and -3 for an HTTP error status.
 */
final class DataSource {
    interface DataCallback {
        void onResult(ItemResult result);

        void onError(String message, int code);
        }

    final String url;

    DataSource(String url) {
        this.url = url;
        }

    void fetch(final DataCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onResult(read(callback));
                }
            }, "DataSource").start();
        }

    private ItemResult read(DataCallback callback) {
        try {
            URLConnection connection = new URL(url).openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode connects and reads the status. A file url gives no
                // HttpURLConnection, so it skips this check.
                if (http.getResponseCode() >= 400) {
                    callback.onError("HTTP " + http.getResponseCode() + " " + http.getResponseMessage(), -3);
                    http.disconnect();
                    return null;
                    }
                }
            // The body is buffered in full in memory before the result is built.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                    }
                }
            return new ItemResult(bytes.toByteArray());
            }
        catch (IOException exc) {
            callback.onError(String.valueOf(exc.getMessage()), -1);
            return null;
            }
        }
    }
