/*
 * Streams one HTTP response into a file on the calling thread, checking the status and
 * Content-Type first. The listener learns the length, sets how often progress is reported and can
 * cancel at each report. A file that does not finish is deleted, so a file left behind holds
 * everything the server sent.
 */
package com.quavalin.blckpnklyric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP download of one URI into one file.
 */
final class Downloader {
    interface ProgressListener {
        /** Bytes between two progress reports; read after setTotalBytes. */
        int getChunkSize();

        /** The Content-Length, or -1 when unknown. */
        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Throws for an HTTP error or a Content-Type in unacceptableMimeTypes, before the file is
     * touched. A failed or cancelled download deletes its partial file; a cancelled one returns
     * normally.
     */
    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Redirects that HttpURLConnection does not follow on its own also count as errors
            // here.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are cut off before comparing, and case is ignored: "audio/mpeg;
                // charset=utf-8" is checked as "audio/mpeg".
                type = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + type + ": " + uri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            // The chunk size is read after setTotalBytes, so the listener may size it from the
            // length.
            int chunkSize = listener.getChunkSize();
            file.getParentFile().mkdirs();
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                boolean cancelled = false;
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Example with chunk size 65536 and 8192-byte reads: a report comes after
                    // every eight full reads. A size of 0 or less reports after every read.
                    if (bytes - reported >= chunkSize) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
                // The end is always reported, so small files get one report too.
                if (!cancelled && bytes != reported) {
                    cancelled = listener.onProgress(bytes);
                }
                // A read or write exception also leaves complete false, so the finally block
                // deletes the file.
                complete = !cancelled;
            } finally {
                // The output is closed before the delete, so the file is no longer held open.
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
