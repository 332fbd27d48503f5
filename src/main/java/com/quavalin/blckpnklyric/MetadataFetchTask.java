/*
 * Fetches and parses a stream server's status line in the background for the track-info dialog,
 * using only the first url given.
 */
package com.quavalin.blckpnklyric;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html on the stream's host): "currentlisteners,
 * streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle" in the page body.
 * Any failure gives StreamMetadata.empty().
 */
public class MetadataFetchTask extends LoaderTask<String> {

    public MetadataFetchTask(LoaderTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Uses the stream's protocol, host and port; a url with no port gives -1, which
            // selects the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // A v1 server sends the audio itself to any agent other than a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and for every read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // fromHtml strips the page's markup and decodes entities, and the limit of 7 keeps
            // commas inside the title. Example: "3,1,9,100,5,128,Song, Live" gives the title
            // "Song, Live".
            String[] f = Html.fromHtml(page.toString("UTF-8")).toString().trim().split(",", 7);
            // A non-number, or fewer than six fields, throws, and the catch turns that into the
            // empty result.
            return new StreamMetadata(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), f.length > 6 ? f[6] : "");
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }
}
