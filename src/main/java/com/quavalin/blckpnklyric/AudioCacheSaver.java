/*
 * Writes on the IntentService worker thread with AudioCacheMap.writeFile; a missing map and a
 * failed write both end as ERROR. The foreground notification is posted in onCreate, before any
 * intent is handled.
 */
package com.quavalin.blckpnklyric;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file, then reports SAVED or
 * ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so the saver and the updater enter the foreground at once. */
    static void enterForeground(Service service) {
        // Uses notification id 1 on the audio_cache channel; the updater posts the same id.
        service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(name);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeFile(this, name);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.quavalin.blckpnklyric.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed so receivers can tell which file the result belongs to.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
