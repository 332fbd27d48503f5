/*
 * Only declares the callback that reports status changes, keyed by the item's uri.
 */
package com.quavalin.blckpnklyric;

/**
 * Something that holds cache item states and reports their changes.
 */
public interface CacheStatusSource {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
