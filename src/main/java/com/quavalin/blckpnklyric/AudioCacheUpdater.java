/*
 * Holds FILE_LOCK across the whole read, modify and write, so no other cache-file read or write
 * can interleave. readFile and writeFile take the same lock again, which Java's reentrant monitors
 * allow. The result goes out as a local broadcast whose action ends in the outcome.
 */
package com.quavalin.blckpnklyric;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current: the registered map for
 * AUDIO_CACHE_FILENAME, or else the file itself, gets KEY marked DOWNLOADED at PATH and is
 * written. The SAVED or ERROR broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.quavalin.blckpnklyric.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quavalin.blckpnklyric.extra.KEY");
        String result = "SAVED";
        synchronized (AudioCacheMap.FILE_LOCK) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(name);
                // With no registered map the file is read, and a missing file starts an empty map,
                // which the write then creates.
                if (map == null) {
                    try {
                        map = AudioCacheMap.readFile(this, name);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // setItemPath comes first because a changed path clears the cached flag, and
                // setting the flag afterwards leaves it true. setItemStatus also notifies the
                // map's status listener, if one is set.
                map.setItemPath(key, intent.getStringExtra("com.quavalin.blckpnklyric.extra.PATH"));
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                map.writeFile(this, name);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.quavalin.blckpnklyric.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers get the file name, key and path
        // back.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
