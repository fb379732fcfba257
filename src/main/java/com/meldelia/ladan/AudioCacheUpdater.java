/*
 * Runs on an IntentService worker thread as a foreground service. It uses the map registered under
 * the given file name, or else loads that file. It marks the item as a used, downloaded file at
 * the given path, saves the file, and broadcasts the outcome.
 */
package com.meldelia.ladan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one: sets KEY as
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, writes that file, and answers SAVED or
 * ERROR with the extras it was given
 */
public class AudioCacheUpdater extends IntentService
{
  public AudioCacheUpdater()
  {
    super( "AudioCacheUpdater" );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    startForeground( R.id.audio_cache_file_notification, AudioCacheSaver.workNotification( this ) );
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    String filename = intent.getStringExtra( "com.meldelia.ladan.extra.AUDIO_CACHE_FILENAME" );
    String key = intent.getStringExtra( "com.meldelia.ladan.extra.KEY" );
    String path = intent.getStringExtra( "com.meldelia.ladan.extra.PATH" );
    String action = "com.meldelia.ladan.AudioCacheUpdater.broadcast.ERROR";
    // A missing file name or URI goes straight to ERROR. A null PATH is allowed and is saved as an
    // empty path.
    if( filename != null && filename.length() > 0 && key != null && key.length() > 0 )
    {
      try
      {
        AudioCacheMap map = AudioCacheService.getCacheMap( filename );
        // A map loaded here is not registered, so it lives only for this save.
        if( map == null )
        {
          map = new AudioCacheMap( null );
          try
          {
            map.load( this, filename );
          } catch( FileNotFoundException notFoundException )
          {
            // No file yet, so the map starts empty
          }
        }
        // The status is set last, so a listener on a registered map hears DOWNLOADED only after
        // the path and used flag are in place.
        map.setPath( key, path );
        map.setUsed( key, true );
        map.setStatus( key, CacheItem.Status.DOWNLOADED );
        map.save( this, filename );
        action = "com.meldelia.ladan.AudioCacheUpdater.broadcast.SAVED";
      } catch( IOException | IllegalArgumentException exception )
      {
        exception.printStackTrace();
      }
    }
    Intent savedIntent = new Intent( action );
    savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
    // Copies every extra of the request, so the answer carries KEY, PATH and AUDIO_CACHE_FILENAME
    // back to whoever started it.
    savedIntent.putExtras( intent );
    LocalBroadcastManager.getInstance( this ).sendBroadcast( savedIntent );
  }
}
