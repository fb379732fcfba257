/*
 * Runs on an IntentService worker thread as a foreground service. It writes the cache map
 * registered under the requested file name to that private file and broadcasts SAVED or ERROR
 * locally with the name. It also builds the work notification that the updater shows as well.
 */
package com.meldelia.ladan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, and answers SAVED or ERROR
 */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver()
  {
    super( "AudioCacheSaver" );
  }

  /**
   * The notification that a service started with startForegroundService shows while it works.
   * The "audio_cache" channel is made by AudioCacheService, which starts these services.
   */
  static Notification workNotification( Context context )
  {
    // Uses the system download icon and alerts only the first time it is posted.
    return new NotificationCompat.Builder( context, "audio_cache" )
        .setSmallIcon( android.R.drawable.stat_sys_download )
        .setOnlyAlertOnce( true )
        .build();
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Runs before any intent is handled, so all the work happens in the foreground. The saver and
    // updater share this one notification id.
    startForeground( R.id.audio_cache_file_notification, workNotification( this ) );
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    String filename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
    AudioCacheMap map = AudioCacheService.getCacheMap( filename );
    String action = "com.meldelia.ladan.AudioCacheSaver.broadcast.ERROR";
    // A file name with no registered map writes nothing and answers ERROR.
    if( map != null )
    {
      try
      {
        map.save( this, filename );
        action = "com.meldelia.ladan.AudioCacheSaver.broadcast.SAVED";
      } catch( IOException ioException )
      {
        ioException.printStackTrace();
      }
    }
    Intent savedIntent = new Intent( action );
    savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
    savedIntent.putExtra( "com.meldelia.ladan.extra.FILENAME", filename );
    LocalBroadcastManager.getInstance( this ).sendBroadcast( savedIntent );
  }
}
