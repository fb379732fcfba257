/*
 * Receives the URI and new status after each AudioCacheMap.setStatus call.
 */
package com.meldelia.ladan;

/**
 * Told of each status change of a cache item
 */
public interface AudioCacheStatusListener
{
  void onStatusChanged( String key, CacheItem.Status status );
}
