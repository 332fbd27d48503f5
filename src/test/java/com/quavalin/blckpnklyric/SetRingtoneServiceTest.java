/*
 * Tests SetRingtoneService by calling onHandleIntent directly with an audio item, a folder and a
 * ringtone type, then reading the one local broadcast it replies with. A fake provider registered
 * under the media store authority records each inserted row and numbers rows from 1. This lets
 * assertDefault check four things: the copied file is in the right public directory, the last row
 * points at it, that row carries the flag for the type, and the system default for the type is
 * that row's URI. The cases cover an asset copied under several types, a download from a local
 * HTTP server, and the error replies.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.quavalin.blckpnklyric.SetRingtoneService.";
    // A small asset every AssetManager carries; any bytes serve as a track here.
    private static final String FOLDER = "webkit";
    private static final String ASSET = "android-weberror.png";

    /** Stands in for the media store: keeps what is inserted and calls every row audio. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static and shared by every provider instance, so setUp clears it; the row count is also
         * the ID handed out.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // IDs are the 1-based insert position: the first insert returns .../1, the second
            // .../2, which assertDefault rebuilds from rows.size().
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() {
        MediaProvider.rows.clear();
        // Binding the provider to MediaStore.AUTHORITY routes the service's inserts on
        // EXTERNAL_CONTENT_URI to MediaProvider instead of a real media store.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The screens' filter.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so nothing arrives here until
        // set idles it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    /**
     * Runs onHandleIntent on the test thread, not on the service's worker, then idles the main
     * looper so the reply broadcast lands; exactly one reply is required per call.
     */
    private Intent set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        replies.clear();
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    /**
     * Only the newest row is checked. The default URI must end in the row count, so after a
     * ringtone and then a notification, the notification default is EXTERNAL_CONTENT_URI/2.
     */
    private void assertDefault(int type, String dirName, String key, String name) {
        File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
        assertTrue(file.length() > 0);
        ContentValues row = MediaProvider.rows.get(MediaProvider.rows.size() - 1);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(key));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaProvider.rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(context, type));
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarm() {
        AudioItem item = new AudioItem(ASSET, "Tone", null, AudioItem.TrackType.ASSET);
        assertEquals(PREFIX + "RINGTONE_SET", set(item, FOLDER, RingtoneManager.TYPE_RINGTONE).getAction());
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, ASSET);
        // Reusing the item adds a second row and a second copy in the notifications directory; the
        // ringtone row stays first.
        assertEquals(PREFIX + "RINGTONE_SET", set(item, FOLDER, RingtoneManager.TYPE_NOTIFICATION).getAction());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, ASSET);
        // Here the folder is empty and the path carries it, yet the copy is still named ASSET, so
        // only the last path segment names the file.
        AudioItem withPath = new AudioItem(FOLDER + "/" + ASSET, "Tone", null, AudioItem.TrackType.ASSET);
        assertEquals(PREFIX + "RINGTONE_SET", set(withPath, "", RingtoneManager.TYPE_ALARM).getAction());
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, ASSET);
    }

    @Test
    public void remoteFileIsDownloaded() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The fixed 100-byte body lets the test check that the saved file has exactly the
            // downloaded length.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[100]);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
            AudioItem item = new AudioItem(url, "Tone", null, AudioItem.TrackType.REMOTE_FILE);
            assertEquals(PREFIX + "RINGTONE_SET", set(item, "", RingtoneManager.TYPE_NOTIFICATION).getAction());
            // The copy takes its name from the URL's last segment, tone.mp3.
            assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    MediaStore.Audio.Media.IS_NOTIFICATION, "tone.mp3");
            assertEquals(100, new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_NOTIFICATIONS), "tone.mp3").length());

            // No context serves /gone.mp3, so the server answers 404, and the service must reply
            // with ERROR.
            AudioItem missing = new AudioItem(url.replace("tone", "gone"), "Gone", null, AudioItem.TrackType.REMOTE_FILE);
            assertEquals(PREFIX + "ERROR", set(missing, "", RingtoneManager.TYPE_RINGTONE).getAction());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableAssetGivesErrorAndKeepsDefault() {
        // The webkit folder has no missing.mp3, so the copy fails before any insert. The alarm
        // default must stay null and the reply must carry a message.
        AudioItem item = new AudioItem("missing.mp3", "Gone", null, AudioItem.TrackType.ASSET);
        Intent reply = set(item, FOLDER, RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", reply.getAction());
        assertNotNull(reply.getStringExtra("com.quavalin.blckpnklyric.extra.ERROR_MESSAGE"));
        assertTrue(MediaProvider.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
