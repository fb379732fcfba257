/*
 * Declares what a bound client can do with the audio cache. Every call is keyed by a file's source
 * URI: start or delete a download, read an item, set its status, use or progress, and ask where
 * its file is.
 */
package com.meldelia.ladan;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache
 */
public interface AudioCacheApi
{
  boolean downloadFile( String fromUri );

  boolean downloadWithOptions( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent );

  boolean deleteCachedFile( String fromUri );

  CacheItem getItem( String fromUri );

  void setItemStatus( String fromUri, CacheItem.Status status );

  void setItemUsed( String fromUri, boolean used );

  void setItemProgress( String fromUri, int progress );

  boolean isInCache( String fromUri );

  boolean hasCachedFile( String fromUri );

  String getCachePath( String fromUri );
}
