/*
 * Builds a Picasso whose downloader fetches each image with HttpURLConnection and wraps the
 * response body. The wrapper counts every byte read and passes the running count and the
 * Content-Length to an optional ProgressListener. getPicasso builds a new instance on each call.
 * ProgressDownloader.load checks the status code before any bytes flow, so only responses below
 * 300 are read and counted.
 */
package com.velteza.smartlife.user.utils;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A Picasso whose network loads report their progress (on the loading thread).
 */
public class PicassoLoader {

    /**
     * current is the number of bytes read so far. total is the Content-Length, or -1 when the
     * server sends none. Both come on the thread reading the stream.
     */
    public interface ProgressListener {
        void update(long current, long total);
    }

    /**
     * Each call makes a new Picasso with its own downloader, bound to the application context
     * rather than to the caller's. The listener may be null.
     */
    public static Picasso getPicasso(Context context, ProgressListener listener) {
        return new Picasso.Builder(context.getApplicationContext())
                .downloader(new ProgressDownloader(listener))
                .build();
    }

    private static class ProgressDownloader implements Downloader {
        private final ProgressListener listener;

        ProgressDownloader(ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public Response load(Uri uri, int networkPolicy) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            // getResponseCode sends the request. Any status of 300 or more disconnects and throws
            // with the code and message, for example "404 Not Found".
            int code = conn.getResponseCode();
            if (code >= 300) {
                conn.disconnect();
                throw new ResponseException(code + " " + conn.getResponseMessage(), networkPolicy, code);
            }
            // getContentLength answers an int that is -1 when unknown. The listener then gets
            // total = -1 with every update.
            final long total = conn.getContentLength();
            InputStream in = new FilterInputStream(conn.getInputStream()) {
                // The running byte count, shared by both read overloads through report.
                long read;

                @Override
                public int read() throws IOException {
                    int b = super.read();
                    // -1 means end of stream and is not counted.
                    if (b >= 0) {
                        report(1);
                    }
                    return b;
                }

                @Override
                public int read(byte[] buffer, int off, int len) throws IOException {
                    int n = super.read(buffer, off, len);
                    // n is -1 at end of stream and 0 for a zero-length request, so only positive
                    // counts are reported. For a 10000-byte body read as 8192 bytes then 1808
                    // bytes, the listener gets (8192, 10000) then (10000, 10000).
                    if (n > 0) {
                        report(n);
                    }
                    return n;
                }

                private void report(int n) {
                    read += n;
                    if (listener != null) {
                        listener.update(read, total);
                    }
                }
            };
            // false marks the response as not coming from a cache.
            return new Response(in, false, total);
        }

        @Override
        public void shutdown() {
        }
    }
}
