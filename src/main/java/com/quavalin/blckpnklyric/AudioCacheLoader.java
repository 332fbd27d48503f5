/*
 * Each request runs on the IntentService worker thread, which keeps file reads off the main
 * thread. The broadcast's action is a fixed prefix plus the outcome, and a map is registered only
 * when the read succeeds.
 */
package com.quavalin.blckpnklyric;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, registers the map under the file's name with AudioCacheService, and then
 * reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        // FileNotFoundException is caught before its superclass IOException, so a missing file is
        // told apart from an unreadable one.
        try {
            AudioCacheService.registerCache(name, AudioCacheMap.readFile(this, name));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.quavalin.blckpnklyric.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        // Echoed with a default of false, so the receiver knows what the requester asked for.
        broadcast.putExtra("com.quavalin.blckpnklyric.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.quavalin.blckpnklyric.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
