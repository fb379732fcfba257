/*
 * Runs on an IntentService worker thread. It reads the named cache file into the map registered
 * under that name, or into a new map, and registers the map once the read succeeds. It then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR locally with the file name.
 */
package com.meldelia.ladan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into the map registered under its name, or into a new map that it
 * registers, and answers LOADED, FILE_NOT_FOUND or ERROR
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader()
  {
    super( "AudioCacheLoader" );
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    String filename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
    // ERROR stays the answer for a null or empty name and for any failure other than a missing
    // file.
    String action = "com.meldelia.ladan.AudioCacheLoader.broadcast.ERROR";
    if( filename != null && filename.length() > 0 )
    {
      // An already registered map gets the file's items added on top of its own, and the file's
      // item replaces any item with the same URI.
      AudioCacheMap map = AudioCacheService.getCacheMap( filename );
      if( map == null )
        map = new AudioCacheMap( null );
      try
      {
        map.load( this, filename );
        // Reached only after a full read, so a new map is never registered for a missing or
        // unreadable file.
        AudioCacheService.putCacheMap( filename, map );
        action = "com.meldelia.ladan.AudioCacheLoader.broadcast.LOADED";
      } catch( FileNotFoundException notFoundException )
      {
        action = "com.meldelia.ladan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
      } catch( IOException | IllegalArgumentException exception )
      {
        exception.printStackTrace();
      }
    }
    Intent loadedIntent = new Intent( action );
    loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
    // The request's MERGE_AND_DELETE flag, false when absent, rides on the answer so its receiver
    // can tell a merge from a plain load.
    loadedIntent.putExtra( "com.meldelia.ladan.extra.FILENAME", filename );
    loadedIntent.putExtra( "com.meldelia.ladan.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra( "com.meldelia.ladan.extra.MERGE_AND_DELETE", false ) );
    LocalBroadcastManager.getInstance( this ).sendBroadcast( loadedIntent );
  }
}
