/*
 * Runs on the IntentService worker thread, handling one intent at a time. It reads the track, its
 * asset folder and the sound type from extras, picks the public folder for that type and copies
 * the track there from app assets or a URL. It then inserts the file into MediaStore with the type
 * flags and sets it as the system default. Every outcome becomes exactly one local broadcast.
 */
package com.quavalin.blckpnklyric;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared folder of its sound type (1 ringtone, 2 notification, 4 alarm),
 * registers it with the media store and makes it the default sound of that type. Answers with a
 * local RINGTONE_SET broadcast, or ERROR carrying a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.quavalin.blckpnklyric.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra defaults to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Alarm and notification get their own folders, and any other type value uses the
            // ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // The file is named after the uri's last path segment, so "a/b/song.mp3" becomes
            // song.mp3. An existing file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // An asset's uri is relative to the playlist's asset folder.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            // try-with-resources closes both streams even when the copy fails. Assets are opened
            // through the joined folder path, while anything else is opened as a URL.
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
                    OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag matching the type is true, so the file is listed under that one sound
            // category.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert is turned into an exception so that it takes the same ERROR path as
            // other failures.
            if (uri == null) {
                throw new IOException(getString(R.string.error_media_store_insert));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            result = new Intent(PREFIX + "ERROR")
                    .putExtra("com.quavalin.blckpnklyric.extra.ERROR_MESSAGE", getString(R.string.error_set_sound, e.toString()));
        }
        // LocalBroadcastManager matches with IntentFilter, which requires every category of the
        // intent to be in the filter, so receivers must declare CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers registered in this process see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
