/*
 * Keeps a cache of downloaded audio files keyed by source URI, and runs it as an Android service
 * that drives separate helper services for downloading, saving, loading and updating cache maps.
 * Work goes out as intents to those helpers, and their results come back as local broadcasts. Four
 * inner receivers handle those broadcasts: they update the current map, rebroadcast under
 * AudioCache action names and adjust shared counters. A static registry keyed by cache filename
 * holds the maps, so a map can be handed over by name alone and outlive this service instance.
 * Change and save timestamps decide whether a save is due. A count of active downloads holds the
 * service in the foreground until the last one ends, which triggers a save.
 */
package com.meldelia.ladan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache manager
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
  /**
   * Name of the cache file the active map belongs to. It is sent with each download as
   * AUDIO_CACHE_FILENAME, so downloader replies can be matched back to it.
   */
  String currentFilename = "";
  /**
   * The active map. Downloader replies for URIs it contains are applied to it even when their
   * filename differs. It is swapped by switchCurrentFile and the merge-and-delete load path, and
   * set to null in onDestroy.
   */
  AudioCacheMap cacheMap;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  LocalBroadcastManager localBroadcastManager;

  /**
   * Static, so it is shared by every instance and outlives onDestroy. It stays null until the
   * first putCacheMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * URIs whose downloads were started by downloadWithOptions and have not yet finished, been
   * cancelled or failed. It is null rather than empty whenever nothing is pending, so every reader
   * checks for null first.
   */
  private Set<String> pendingDownloads;

  /**
   * Name passed to the running loader. A repeat loadFile for the same name is skipped, and loader
   * replies for other names are ignored. An empty string means idle.
   */
  private String loadingFilename;
  /**
   * Name passed to the running saver. startSaver refuses a second save of the same name, and saver
   * replies for other names are ignored. An empty string means idle.
   */
  private String savingFilename;
  private String pendingLoad = "";
  /**
   * Number of downloads that hold the service in the foreground. Each decrement clamps at zero,
   * and reaching zero saves and leaves the foreground.
   */
  private int activeDownloads;

  /**
   * Wall-clock milliseconds. A save is due while lastChangeTime is later than lastSaveTime, and
   * saveStartTime is what lastSaveTime becomes once the save reports success.
   */
  private long lastChangeTime, lastSaveTime, saveStartTime;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private AudioCacheStatusListener statusListener;

  /**
   * Turns the map's delete results into a DELETED broadcast on success, or an ERROR broadcast
   * naming the key and the path on failure.
   */
  private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback()
  {
    @Override
    public void onDeleteResult( String key, String path, boolean success )
    {
      if( success )
        broadcastDeleted( key, path );
      else
        broadcastErrorFor(key, getString( R.string.unable_to_delete_file, path ) );
    }
  };

  /**
   * Attached to whichever map is current. Each status change marks the cache as changed, is
   * rebroadcast locally, and then goes to the optional listener.
   */
  private AudioCacheStatusListener mapStatusCallback = new AudioCacheStatusListener()
  {
    @Override
    public void onStatusChanged( String key, CacheItem.Status status )
    {
      // Stamping the change time here is what makes hasUnsavedChanges true, so any status change
      // leads to a save at the next saveIfChanged.
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction( "com.meldelia.ladan.AudioCache.broadcast.STATUS_CHANGE" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      // The status is sent by enum name, so receivers must compare against CacheItem.Status names.
      intent.putExtra( "com.meldelia.ladan.extra.STATUS", status.name() );
      intent.putExtra( "com.meldelia.ladan.extra.FILE", key );
      localBroadcastManager.sendBroadcast( intent );

      if( statusListener != null )
        statusListener.onStatusChanged( key, status );
    }
  };

  /**
   * A map exists from construction. onCreate attaches the status callback, or replaces the map if
   * it is null or the shared empty map.
   */
  public AudioCacheService()
  {
    cacheMap = new AudioCacheMap( mapDeleteCallback );
  }

  /**
   * Stores a cache map in the global map, or removes it if the map is null
   * @param filename The filename associated with the cache map
   * @param map The cache map
   */
  public static void putCacheMap( String filename, AudioCacheMap map )
  {
    // Null or empty names are ignored, so no map can be stored under an empty key.
    if( filename == null || filename.length() == 0 )
      return;

    // The registry is created lazily, on the first store.
    if( cacheMaps == null )
      cacheMaps = new ConcurrentHashMap<>();

    // ConcurrentHashMap rejects null values, so a null map is turned into a removal instead of a
    // put.
    if( map != null )
      cacheMaps.put( filename, map );
    else
      cacheMaps.remove( filename );
  }

  /**
   * Checks if a file has already been confirmed as not found
   * @param filename The name of the file to check
   * @return True if the file had already been marked as not found, false otherwise
   */
  static boolean wasNotFound( Context context, String filename )
  {
    // Reads a per-filename flag from private preferences and returns false when no flag was ever
    // written. For a name abc the key is notfound_abc.
    boolean result = false;
    if( filename.length() > 0 )
    {
      SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
      if( prefs != null )
        result = prefs.getBoolean( "notfound_" + filename, false );
    }
    return result;
  }

  /**
   * Saves the current cache map if any changes have been made
   */
  private void saveIfChanged()
  {
    // Does nothing when no status change or merge has happened since the last successful save.
    if( hasUnsavedChanges() )
    {
      startSaver( currentFilename, cacheMap );
    }
  }

  /**
   * Starts the AudioCacheSaver service to save a cache map
   * @param filename The name of the file associated with the cache map
   */
  private void startSaver( String filename, AudioCacheMap map )
  {
    // Nothing is saved without a name and a map.
    if( filename == null || filename.length() == 0 || map == null )
      return;

    // Only one save per name runs at a time. A second request made while the first is running is
    // dropped rather than queued.
    if( filename.equals( savingFilename ) )
      return;

    // The intent carries only the filename. The map itself is placed in the static registry under
    // that name just before the start.
    Intent saveIntent = new Intent( this, AudioCacheSaver.class );
    putCacheMap( filename, map );
    saveIntent.putExtra( "com.meldelia.ladan.extra.FILENAME", filename );
    savingFilename = filename;
    saveStartTime = System.currentTimeMillis();
    // Started as a foreground service so it can run while the app is in the background on newer
    // platform versions. The start time is recorded first, so a success counts only changes made
    // before this moment as saved.
    ContextCompat.startForegroundService( this, saveIntent );
  }

  /**
   * Gets the cache map associated with a specific filename
   */
  public static AudioCacheMap getCacheMap( String filename )
  {
    // Returns null for a null or empty name, before any map is registered, or when no map is
    // stored under the name.
    if( filename != null && filename.length() > 0 && cacheMaps != null )
    {
      return cacheMaps.get( filename );
    }
    return null;
  }

  /**
   * Sets a file as not found
   * @param context The context
   * @param filename The name of the file to mark
   */
  private static void markNotFound( Context context, String filename )
  {
    // Writes the same notfound_ key that wasNotFound reads. apply() writes to disk asynchronously,
    // but later reads in this process see the new value at once.
    if( filename != null && filename.length() > 0 )
    {
      SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
      if( prefs != null )
      {
        SharedPreferences.Editor editor = prefs.edit();
        if( editor != null )
        {
          editor.putBoolean( "notfound_" + filename, true );
          editor.apply();
        }
      }
    }
  }

  /**
   * Checks whether any cache user activity has occurred since the last save
   * @return True if there are unsaved changes to the current cache
   */
  private boolean hasUnsavedChanges()
  {
    // Example: a change at 1000 and a save at 900 give true. After a save that started at 1050
    // succeeds, lastSaveTime is 1050 and the result is false until the next change.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * The audio cache receiver for file downloads
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {

    /**
     * Handles every downloader action in one method. A reply applies to this service if it names
     * the current cache file, or if the current map already holds its URI.
     */
    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      String fileForDownload = intent.getStringExtra( "com.meldelia.ladan.extra.AUDIO_CACHE_FILENAME" );
      // False for replies from downloads that were started while a different cache file was
      // current.
      boolean validFileForDownload = fileForDownload != null && fileForDownload.equals( currentFilename );

      if( "com.meldelia.ladan.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
      {
        String fromUri = intent.getStringExtra( "com.meldelia.ladan.extra.FROM_URI" );
        // A DOWNLOADING reply with an empty URI, or for an unknown file, is dropped without a
        // broadcast.
        if( fromUri != null && fromUri.length() > 0 &&
            (validFileForDownload || cacheMap.containsItem( fromUri )) )
        {
          String path = intent.getStringExtra( "com.meldelia.ladan.extra.TO_PATH" );
          // Marks the item as downloading and records the URI as pending. addPendingDownload uses
          // a set, so a URI already pending is not added twice.
          cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADING );
          addPendingDownload( fromUri );
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction( "com.meldelia.ladan.AudioCache.broadcast.DOWNLOADING" );
          downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
          downloadingIntent.putExtra( "com.meldelia.ladan.extra.FROM_URI", fromUri );
          downloadingIntent.putExtra( "com.meldelia.ladan.extra.TO_PATH", path );
          localBroadcastManager.sendBroadcast( downloadingIntent );
        }
      }

      // On completion, the item is marked used and downloaded in the current map, autoplay is
      // triggered, the download's counter slot is released, and a reply for a different cache file
      // is passed on to the updater.
      if( "com.meldelia.ladan.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
      {
        String fromUri = intent.getStringExtra( "com.meldelia.ladan.extra.FROM_URI" );
        if( fromUri != null && fromUri.length() > 0 )
        {
          if( validFileForDownload || cacheMap.containsItem( fromUri ) )
          {
            String path = intent.getStringExtra( "com.meldelia.ladan.extra.TO_PATH" );
            // Setting used before the status means listeners told of DOWNLOADED already see the
            // item as used.
            cacheMap.setUsed( fromUri, true );
            cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADED );

            if( intent.getBooleanExtra( "com.meldelia.ladan.extra.AUTOPLAY", false ) )
            {
              PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.meldelia.ladan.extra.AUTOPLAY_INTENT" );
              if( autoPlayIntent != null )
              {
                try
                {
                  // A cancelled autoplay intent is ignored, so completion handling goes on without
                  // playback.
                  autoPlayIntent.send();
                } catch( PendingIntent.CanceledException canceledException )
                {
                }
              }
            }

            // If this file is not associated with the currently active filename, then it's
            // an audio cache for a previous user URL
            boolean decrement = (validFileForDownload || isPendingDownload( fromUri ));
            // The decrement decision above is taken before the URI leaves the pending set.
            // Reversing the order would make isPendingDownload false and leave the counter too
            // high.
            if( pendingDownloads != null )
            {
              pendingDownloads.remove( fromUri );
              if( pendingDownloads.isEmpty() )
                pendingDownloads = null;
            }
            // The DOWNLOADED broadcast goes out even when no counter slot is released.
            broadcastDownloaded( fromUri, path );

            if( decrement )
            {
              // Example: with two downloads running the count is 2. The first completion leaves 1
              // and the service stays in the foreground. The second leaves 0, which saves and
              // drops the foreground notification.
              activeDownloads--;
              if( activeDownloads <= 0 )
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground( true );
              }
            }
          }

          // A reply for another cache file is handed to AudioCacheUpdater, so that file's map can
          // record the download. This happens even if the current map also held the URI.
          if( !validFileForDownload )
          {
            String path = intent.getStringExtra( "com.meldelia.ladan.extra.TO_PATH" );
            if( fileForDownload != null && !fileForDownload.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                path != null && !path.isEmpty() )
            {
              Intent updaterIntent = new Intent( "com.meldelia.ladan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class );
              // All of the downloader's extras are copied first, so the autoplay flag and intent
              // travel on. The explicit extras after it override any same-named keys.
              updaterIntent.putExtras( intent.getExtras() );

              updaterIntent.putExtra( "com.meldelia.ladan.extra.AUDIO_CACHE_FILENAME", fileForDownload );
              updaterIntent.putExtra( "com.meldelia.ladan.extra.KEY", fromUri );
              updaterIntent.putExtra( "com.meldelia.ladan.extra.PATH", path );
              ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
            }
          }
        }
      }

      // Shows download progress in a notification that shares its id with the foreground
      // notification, so updates replace it rather than stacking.
      if( "com.meldelia.ladan.FileDownloader.broadcast.PROGRESS".equals( action ) )
      {
        String fromUri = intent.getStringExtra( "com.meldelia.ladan.extra.FROM_URI" );
        if( fromUri != null && fromUri.length() > 0 )
        {
          if( validFileForDownload || cacheMap.containsItem( fromUri ) )
          {
            long progressBytes = intent.getLongExtra( "com.meldelia.ladan.extra.PROGRESS_BYTES", 0 );
            long totalBytes = intent.getLongExtra( "com.meldelia.ladan.extra.TOTAL_BYTES", 0 );
            String path = intent.getStringExtra( "com.meldelia.ladan.extra.TO_PATH" );
            String shortName = "";
            if( path != null )
            {
              // Takes the text after the last slash, or after the last backslash when there is no
              // slash. Examples: /a/b/song.mp3 gives song.mp3, c:\x\tune.ogg gives tune.ogg, and
              // song.mp3 is kept whole.
              int lastSlash = path.lastIndexOf( '/' );
              if( lastSlash < 0 )
                lastSlash = path.lastIndexOf( '\\' );
              shortName = (lastSlash >= 0) ? path.substring( lastSlash + 1 ) : path;
            }

            // The byte counts are narrowed to int, as setProgress takes int arguments. Missing
            // extras default to 0.
            Notification notification = getNotificationBuilder()
                .setContentText( shortName )
                .setProgress( (int) totalBytes, (int) progressBytes, false )
                .build();
            notificationManager.notify( R.id.audio_download_notification, notification );
          }
        }
      }

      if( "com.meldelia.ladan.FileDownloader.broadcast.CANCELLED".equals( action ) )
      {
        String fromUri = intent.getStringExtra( "com.meldelia.ladan.extra.FROM_URI" );
        if( fromUri != null && fromUri.length() > 0 )
        {
          if( validFileForDownload || cacheMap.containsItem( fromUri ) )
          {
            // A cancel updates the item's status whenever the reply applies, but releases a
            // counter slot only for the current file or a pending URI.
            cacheMap.setStatus( fromUri, CacheItem.Status.CANCELLED );

            if( validFileForDownload || isPendingDownload( fromUri ) )
            {
              if( pendingDownloads != null )
              {
                pendingDownloads.remove( fromUri );
                if( pendingDownloads.isEmpty() )
                  pendingDownloads = null;
              }

              // The same release as on completion: drop the URI from pending, decrement, and at
              // zero save and leave the foreground.
              activeDownloads--;
              if( activeDownloads <= 0 )
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground( true );
              }
            }
          }
        }
      }

      // An error updates the status and broadcasts the downloader's message with the URI as FILE.
      // Without a message, a generic error with an empty FILE goes out.
      if( "com.meldelia.ladan.FileDownloader.broadcast.ERROR".equals( action ) )
      {
        String fromUri = intent.getStringExtra( "com.meldelia.ladan.extra.FROM_URI" );
        if( fromUri != null && fromUri.length() > 0 )
        {
          if( validFileForDownload || cacheMap.containsItem( fromUri ) )
          {
            cacheMap.setStatus( fromUri, CacheItem.Status.ERROR );

            String message = intent.getStringExtra( "com.meldelia.ladan.extra.ERROR_MESSAGE" );
            if( message != null && message.length() > 0 )
            {
              Intent errorIntent = new Intent();
              errorIntent.setAction( "com.meldelia.ladan.AudioCache.broadcast.ERROR" );
              errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
              errorIntent.putExtra( "com.meldelia.ladan.extra.ERROR_MESSAGE", message );
              errorIntent.putExtra( "com.meldelia.ladan.extra.FILE", fromUri );
              localBroadcastManager.sendBroadcast( errorIntent );
            }
            else
              broadcastError();

            // The slot release follows the error broadcast, so listeners hear of the failure
            // before any save starts.
            if( validFileForDownload || isPendingDownload( fromUri ) )
            {
              if( pendingDownloads != null )
              {
                pendingDownloads.remove( fromUri );
                if( pendingDownloads.isEmpty() )
                  pendingDownloads = null;
              }
              activeDownloads--;
              if( activeDownloads <= 0 )
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground( true );
              }
            }
          }
        }
      }
    }

  }

  /**
   * Completes a save started by startSaver. Each of the three outcomes clears savingFilename,
   * which allows another save of that name, and then starts any deferred load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if( "com.meldelia.ladan.AudioCacheSaver.broadcast.SAVED".equals( action ) )
      {
        String filename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
        // Replies for a name other than the one being saved are ignored.
        if( filename != null && filename.equals( savingFilename ) )
        {
          // Changes made while the saver ran may be missing from the file, so the save counts
          // from its start.
          lastSaveTime = saveStartTime;
          // lastSaveTime was set above before this broadcast, so a listener that checks for
          // unsaved changes sees the new state.
          Intent savedIntent = new Intent();
          savedIntent.setAction( "com.meldelia.ladan.AudioCache.broadcast.SAVED" );
          savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
          savedIntent.putExtra( "com.meldelia.ladan.extra.FILENAME", filename );
          localBroadcastManager.sendBroadcast( savedIntent );
          // Cleared before a deferred load starts, so a save requested during that load is not
          // blocked by the duplicate guard in startSaver.
          savingFilename = "";

          // There was a pending load request so load it now
          if( pendingLoad != null && pendingLoad.length() > 0 )
          {
            loadFile( pendingLoad );
            pendingLoad = "";
          }
        }
      }
      else if( "com.meldelia.ladan.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
      {
        // A cancelled save leaves lastSaveTime unchanged, so the changes still count as unsaved.
        String filename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
        if( filename != null && filename.equals( savingFilename ) )
        {
          broadcastCancelled( filename );
          savingFilename = "";

          // There was a pending load request so load it now
          if( pendingLoad != null && pendingLoad.length() > 0 )
          {
            loadFile( pendingLoad );
            pendingLoad = "";
          }
        }
      }
      else if( "com.meldelia.ladan.AudioCacheSaver.broadcast.ERROR".equals( action ) )
      {
        // A failed save also leaves lastSaveTime unchanged, and sends a generic error with an
        // empty FILE.
        String filename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
        if( filename != null && filename.equals( savingFilename ) )
        {
          broadcastError();
          savingFilename = "";

          // There was a pending load request so load it now
          if( pendingLoad != null && pendingLoad.length() > 0 )
          {
            loadFile( pendingLoad );
            pendingLoad = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader replies. Plain loads of the current file become the active map.
   * Merge-and-delete loads fold another file's map into the active one and remove that file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();

      if( "com.meldelia.ladan.AudioCacheLoader.broadcast.LOADED".equals( action ) )
      {
        String filename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
        if( filename != null && filename.length() > 0 )
        {
          // Merge replies are checked before the currentFilename match, so a merge is never
          // treated as a plain load.
          if( intent.getBooleanExtra( "com.meldelia.ladan.extra.MERGE_AND_DELETE", false ) )
          {
            // Merging a file into itself is skipped, since that would delete the active cache.
            if( !filename.equals( currentFilename ) )
            {
              // This was a request to import another cache map's items into
              // the current cache map and then delete the loaded cache map
              AudioCacheMap map = getCacheMap( filename );
              // Does nothing if the loader left no map registered under the merged name.
              if( map != null )
              {
                // Transfer all of the items from this map to the currently active one, skipping duplicates
                map.deleteCallback = mapDeleteCallback;
                // The merged map takes over the service callbacks, because the next line makes it
                // the active map.
                map.statusCallback = mapStatusCallback;
                // The transfer runs from the loaded map with the previous active map as its
                // argument. It is skipped when they are the same object or there was no active
                // map.
                if( map != cacheMap && cacheMap != null )
                  map.transferFrom( cacheMap );

                cacheMap = map;
                // The result is registered under the current name, so later lookups and saves of
                // that name find the merged map.
                putCacheMap( currentFilename, cacheMap );

                // Delete the loaded map's file
                File mapFile = getFileStreamPath( filename );
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs as a task, and its result is ignored.
                String path = mapFile.getAbsolutePath();
                if( mapFile.exists() )
                {
                  new FileDeleteTask( new FileDeleteTask.FileDeleteListener()
                  {
                    @Override
                    public void onDeleteComplete( boolean success )
                    {
                      // Nothing to do once the merged map's file is gone
                    }
                  } ).execute( path );
                }
                // Marked as not found even if the file had already gone, so wasNotFound reports
                // true for this name from now on.
                markNotFound( AudioCacheService.this, filename );
                // Dropped from the registry so the merged name no longer resolves to a map.
                if( cacheMaps != null )
                  cacheMaps.remove( filename );

                // Counts the merge as a change, so the combined map is written at the next save.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded( filename );
              }
            }
          }
          else if( filename.equals( currentFilename ) )
          {
            // loadingFilename still holds this name during the call. If switchCurrentFile finds no
            // registered map, its own loadFile for the same name is skipped by the duplicate
            // guard.
            switchCurrentFile( filename, true );
            if( filename.equals( pendingLoad ) )
              pendingLoad = "";

            // A load counts as a change, so the next saveIfChanged writes the map even if nothing
            // else changed.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded( filename );
            // Cleared after the LOADED broadcast, so a loadFile issued by a listener for the same
            // name is still skipped.
            loadingFilename = "";
          }
        }
      }
      else if( "com.meldelia.ladan.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
      {
        // Only a reply for the load in progress is reported, and only it clears the loading state.
        String filename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
        if( filename != null && filename.equals( loadingFilename ) )
        {
          broadcastCancelled( filename );
          loadingFilename = "";
        }
      }
      else if( "com.meldelia.ladan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
      {
        String filename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
        // A missing file in a merge is only remembered as not found. Unlike a plain load, it
        // raises no error.
        if( intent.getBooleanExtra( "com.meldelia.ladan.extra.MERGE_AND_DELETE", false ) )
        {
          markNotFound( AudioCacheService.this, filename );
        }
        else
        {
          // For a plain load, a missing file is reported as a generic error and ends the load.
          if( filename != null && filename.equals( loadingFilename ) )
          {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if( "com.meldelia.ladan.AudioCacheLoader.broadcast.ERROR".equals( action ) )
      {
        // Merge errors are dropped silently. A plain load's error is reported only when it matches
        // the load in progress.
        if( !intent.getBooleanExtra( "com.meldelia.ladan.extra.MERGE_AND_DELETE", false ) )
        {
          String filename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
          if( filename != null && filename.equals( loadingFilename ) )
          {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheUpdater, which records downloads finished for other cache
   * files. A pending URI releases its counter slot here just as on direct completion.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if( "com.meldelia.ladan.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
      {
        String key = intent.getStringExtra( "com.meldelia.ladan.extra.KEY" );
        if( key != null && key.length() > 0 )
        {
          String path = intent.getStringExtra( "com.meldelia.ladan.extra.PATH" );
          // The updater carries over the downloader's extras, so autoplay fires here once the
          // other file's map has recorded the download.
          if( intent.getBooleanExtra( "com.meldelia.ladan.extra.AUTOPLAY", false ) )
          {
            PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.meldelia.ladan.extra.AUTOPLAY_INTENT" );
            if( autoPlayIntent != null )
            {
              try
              {
                autoPlayIntent.send();
              } catch( PendingIntent.CanceledException canceledException )
              {
              }
            }
          }

          // A pending URI releases its slot, drops from the set, and can end the foreground state.
          // Otherwise the DOWNLOADED broadcast is the only effect.
          if( isPendingDownload( key ) )
          {
            if( pendingDownloads != null )
            {
              pendingDownloads.remove( key );
              if( pendingDownloads.isEmpty() )
                pendingDownloads = null;
            }
            broadcastDownloaded( key, path );

            // Reached only for pending URIs, so each slot taken in downloadWithOptions is released
            // once, here or in the downloader receiver.
            activeDownloads--;
            if( activeDownloads <= 0 )
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground( true );
            }
          }
          else
          {
            broadcastDownloaded( key, path );
          }
        }
      }
      else if( "com.meldelia.ladan.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
      {
        // Cancels for URIs that are not pending are ignored, with no broadcast.
        String key = intent.getStringExtra( "com.meldelia.ladan.extra.KEY" );
        if( key != null && key.length() > 0 && isPendingDownload( key ) )
        {
          if( pendingDownloads != null )
          {
            pendingDownloads.remove( key );
            if( pendingDownloads.isEmpty() )
              pendingDownloads = null;
          }

          activeDownloads--;
          if( activeDownloads <= 0 )
          {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground( true );
          }
        }
      }
      else if( "com.meldelia.ladan.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
      {
        // An updater error is handled like a cancel. It releases the pending slot but sends no
        // error broadcast.
        String key = intent.getStringExtra( "com.meldelia.ladan.extra.KEY" );
        if( key != null && key.length() > 0 && isPendingDownload( key ) )
        {
          if( pendingDownloads != null )
          {
            pendingDownloads.remove( key );
            if( pendingDownloads.isEmpty() )
              pendingDownloads = null;
          }

          activeDownloads--;
          if( activeDownloads <= 0 )
          {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground( true );
          }
        }
      }
    }
  }

  /**
   * One builder is created lazily and shared by the foreground and progress notifications. Its
   * settings carry over between builds, so each caller sets the content text it needs.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if( notificationBuilder == null )
    {
      // The audio_cache channel id has to match the channel created in onCreate, or the
      // notification will not show on platform versions that require channels.
      notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
          .setContentTitle( getString( R.string.status_downloading ) )
          .setCategory( Notification.CATEGORY_SERVICE )
          .setSmallIcon( android.R.drawable.stat_sys_download )
          .setTicker( "" )
          .setOnlyAlertOnce( true )
          .setOngoing( true )
          .setShowWhen( false )
      ;
    }
    return notificationBuilder;
  }

  /**
   * Creates the set on first use, since it is null whenever nothing is pending.
   */
  private void addPendingDownload( String uri )
  {
    if( pendingDownloads == null )
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add( uri );
  }

  final boolean isPendingDownload( String uri )
  {
    // Null-safe in both the set and the URI, so callers can pass unchecked extras.
    return pendingDownloads != null && uri != null && pendingDownloads.contains( uri );
  }

  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction( "com.meldelia.ladan.AudioCache.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    // An empty FILE marks the error as not tied to any item.
    intent.putExtra( "com.meldelia.ladan.extra.FILE", "" );
    localBroadcastManager.sendBroadcast( intent );
  }

  /**
   * Unlike broadcastError, this carries a message and the item it concerns.
   */
  final void broadcastErrorFor( String filename, String message )
  {
    Intent intent = new Intent();
    intent.setAction( "com.meldelia.ladan.AudioCache.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.meldelia.ladan.extra.ERROR_MESSAGE", message );
    intent.putExtra( "com.meldelia.ladan.extra.FILE", filename );
    localBroadcastManager.sendBroadcast( intent );
  }

  /**
   * Tells listeners a cache file was loaded or merged. It uses the FILENAME extra, while error
   * broadcasts use FILE.
   */
  final void broadcastLoaded( String filename )
  {
    Intent intent = new Intent();
    intent.setAction( "com.meldelia.ladan.AudioCache.broadcast.LOADED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.meldelia.ladan.extra.FILENAME", filename );
    localBroadcastManager.sendBroadcast( intent );
  }

  /**
   * Sent from the downloader receiver and the updater receiver, so listeners get one DOWNLOADED
   * form either way.
   */
  final void broadcastDownloaded( String fromUri, String toPath )
  {
    Intent intent = new Intent();
    intent.setAction( "com.meldelia.ladan.AudioCache.broadcast.DOWNLOADED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.meldelia.ladan.extra.FROM_URI", fromUri );
    intent.putExtra( "com.meldelia.ladan.extra.TO_PATH", toPath );
    localBroadcastManager.sendBroadcast( intent );
  }

  /**
   * Shared by saver and loader cancels, which both name the cache file.
   */
  final void broadcastCancelled( String filename )
  {
    Intent intent = new Intent();
    intent.setAction( "com.meldelia.ladan.AudioCache.broadcast.CANCELLED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.meldelia.ladan.extra.FILENAME", filename );
    localBroadcastManager.sendBroadcast( intent );
  }

  /**
   * Sent for both the service's own deletes and the map's deletes.
   */
  final void broadcastDeleted( String fromUri, String toPath )
  {
    Intent intent = new Intent();
    intent.setAction( "com.meldelia.ladan.AudioCache.broadcast.DELETED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.meldelia.ladan.extra.FROM_URI", fromUri );
    intent.putExtra( "com.meldelia.ladan.extra.TO_PATH", toPath );
    localBroadcastManager.sendBroadcast( intent );
  }

  /**
   * Binding keeps the service alive. The returned binder is built around this instance.
   */
  @Override
  public IBinder onBind( Intent intent )
  {
    // A new binder is created for each bind call.
    return new ServiceBinder<>( this );
  }

  /**
   * Sets up broadcasting, the notification channel and the active map's callbacks, then registers
   * the four receivers. Each receiver is registered only if not already present, so a second call
   * does not register it twice.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any receiver or callback runs, since every broadcast goes through it.
    localBroadcastManager = LocalBroadcastManager.getInstance( this );
    notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

    // Channels exist only on API 26 and later. Older versions take notification settings from the
    // builder alone.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
    {
      NotificationChannel channel = new NotificationChannel( "audio_cache",
          getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
      // Hidden on the lock screen, shown without badge, lights or vibration, and created at low
      // importance, so progress updates make no sound.
      channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
      channel.setShowBadge( false );
      channel.enableLights( false );
      channel.enableVibration( false );
      notificationManager.createNotificationChannel( channel );
    }

    // Create a new AudioCacheMap if one wasn't assigned
    if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP )
      cacheMap = new AudioCacheMap( mapDeleteCallback );
    // The constructor's map has no status callback. Attaching it here makes status changes start
    // counting as unsaved changes.
    cacheMap.statusCallback = mapStatusCallback;

    //
    // Register for all of the file downloader events
    //
    if( downloaderReceiver == null )
    {
      // All five downloader actions come to one receiver, which tells them apart by action name.
      IntentFilter intentFilter = new IntentFilter( "com.meldelia.ladan.FileDownloader.broadcast.DOWNLOADED" );
      intentFilter.addAction( "com.meldelia.ladan.FileDownloader.broadcast.DOWNLOADING" );
      intentFilter.addAction( "com.meldelia.ladan.FileDownloader.broadcast.PROGRESS" );
      intentFilter.addAction( "com.meldelia.ladan.FileDownloader.broadcast.CANCELLED" );
      intentFilter.addAction( "com.meldelia.ladan.FileDownloader.broadcast.ERROR" );
      intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

      // LocalBroadcastManager delivers only broadcasts sent inside this app process.
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver( downloaderReceiver, intentFilter );
    }

    //
    // Register for all audio cache saver events
    //
    if( saverReceiver == null )
    {
      IntentFilter saverFilter = new IntentFilter( "com.meldelia.ladan.AudioCacheSaver.broadcast.SAVED" );
      saverFilter.addAction( "com.meldelia.ladan.AudioCacheSaver.broadcast.CANCELLED" );
      saverFilter.addAction( "com.meldelia.ladan.AudioCacheSaver.broadcast.ERROR" );
      saverFilter.addCategory( Intent.CATEGORY_DEFAULT );

      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver( saverReceiver, saverFilter );
      // Reset together with registration, so no save counts as running when the service starts.
      savingFilename = "";
    }

    //
    // Register for all audio cache loader events
    //
    if( loaderReceiver == null )
    {
      IntentFilter loaderFilter = new IntentFilter( "com.meldelia.ladan.AudioCacheLoader.broadcast.LOADED" );
      loaderFilter.addAction( "com.meldelia.ladan.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
      loaderFilter.addAction( "com.meldelia.ladan.AudioCacheLoader.broadcast.CANCELLED" );
      loaderFilter.addAction( "com.meldelia.ladan.AudioCacheLoader.broadcast.ERROR" );
      loaderFilter.addCategory( Intent.CATEGORY_DEFAULT );

      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver( loaderReceiver, loaderFilter );
      // Reset together with registration, so no load counts as running when the service starts.
      loadingFilename = "";
    }

    //
    // Register for all audio cache updater events
    //
    if( updaterReceiver == null )
    {
      IntentFilter updaterFilter = new IntentFilter( "com.meldelia.ladan.AudioCacheUpdater.broadcast.SAVED" );
      updaterFilter.addAction( "com.meldelia.ladan.AudioCacheUpdater.broadcast.CANCELLED" );
      updaterFilter.addAction( "com.meldelia.ladan.AudioCacheUpdater.broadcast.ERROR" );
      updaterFilter.addCategory( Intent.CATEGORY_DEFAULT );

      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver( updaterReceiver, updaterFilter );
    }
  }

  /**
   * Unregisters the receivers, makes a final save if one is due, and detaches the callbacks,
   * because the map can outlive the service in the static registry.
   */
  @Override
  public void onDestroy()
  {
    // Receivers are removed first, so no late broadcast can reach a service that is shutting down.
    if( downloaderReceiver != null )
    {
      localBroadcastManager.unregisterReceiver( downloaderReceiver );
      downloaderReceiver = null;
    }

    if( saverReceiver != null )
    {
      localBroadcastManager.unregisterReceiver( saverReceiver );
      saverReceiver = null;
      // Clearing this before the final saveIfChanged means an earlier save of the same name cannot
      // block it. The saver's reply will no longer be received.
      savingFilename = "";
    }

    if( loaderReceiver != null )
    {
      localBroadcastManager.unregisterReceiver( loaderReceiver );
      loaderReceiver = null;
      loadingFilename = "";
    }

    if( updaterReceiver != null )
    {
      localBroadcastManager.unregisterReceiver( updaterReceiver );
      updaterReceiver = null;
    }

    // The save runs after the receivers are gone, so its SAVED reply never updates lastSaveTime in
    // this instance.
    saveIfChanged();
    // Detached because the map may stay in the static registry, and its callbacks would otherwise
    // call into this destroyed service.
    if( cacheMap != null )
    {
      cacheMap.statusCallback = null;
      cacheMap.deleteCallback = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * Starts the loader for a name unless that name is already loading. The result arrives later at
   * the loader receiver.
   */
  final void loadFile( String filename )
  {
    if( filename != null && filename.length() > 0 && !filename.equals( loadingFilename ) )
    {
      Intent loadIntent = new Intent( this, AudioCacheLoader.class );
      loadIntent.putExtra( "com.meldelia.ladan.extra.FILENAME", filename );
      // Set before the start, so a second request during the load is skipped.
      loadingFilename = filename;
      // Started with plain startService, unlike the saver and updater, which are started as
      // foreground services.
      startService( loadIntent );
      if( filename.equals( pendingLoad ) )
        pendingLoad = "";
    }
  }

  /**
   * Dispatches command intents by action. Each command falls back to the current cache file when
   * no filename is given.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    String commandAction = intent.getAction();
    if( commandAction.equals( "com.meldelia.ladan.AudioCache.action.START" ) )
    {
      // Starting the service needs no further work
    }
    else if( commandAction.equals( "com.meldelia.ladan.AudioCache.action.SAVE_CACHE" ) )
    {
      String filename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
      // Example: a SAVE_CACHE intent without a filename while abc is current saves abc. With no
      // current file either, startSaver drops the request.
      if( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 )
        filename = currentFilename;

      // If the flag ONLY_IF_CHANGED has been passed, then only save the file if there are changes
      boolean onlyIfChanged = intent.getBooleanExtra( "com.meldelia.ladan.extra.ONLY_IF_CHANGED", false );
      // Without the flag, a save is forced even when nothing changed.
      if( !onlyIfChanged || hasUnsavedChanges() )
        saveFile( filename );
    }
    else if( commandAction.equals( "com.meldelia.ladan.AudioCache.action.LOAD_CACHE" ) )
    {
      String newFilename = intent.getStringExtra( "com.meldelia.ladan.extra.FILENAME" );
      // The same fallback as saving. An empty result is then ignored by loadFile.
      if( (newFilename == null || newFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0 )
        newFilename = currentFilename;
      loadFile( newFilename );
    }
    else if( commandAction.equals( "com.meldelia.ladan.AudioCache.action.SET_ITEM" ) )
    {
      // Not handled
    }
    else if( commandAction.equals( "com.meldelia.ladan.AudioCache.action.DOWNLOAD" ) )
    {
      // The autoplay pending intent travels with the download and is sent once the file has been
      // stored.
      String fromUri = intent.getStringExtra( "com.meldelia.ladan.extra.FROM_URI" );
      boolean overwrite = intent.getBooleanExtra( "com.meldelia.ladan.extra.OVERWRITE", false );
      boolean autoplay = intent.getBooleanExtra( "com.meldelia.ladan.extra.AUTOPLAY", false );
      PendingIntent playerIntent = intent.getParcelableExtra( "com.meldelia.ladan.extra.AUTOPLAY_INTENT" );
      downloadWithOptions( fromUri, overwrite, autoplay, playerIntent );
    }
    else if( commandAction.equals( "com.meldelia.ladan.AudioCache.action.DELETE" ) )
    {
      // Goes through the same checks as a bound call to deleteCachedFile, and the boolean result
      // is dropped.
      String fromUri = intent.getStringExtra( "com.meldelia.ladan.extra.FROM_URI" );
      deleteCachedFile( fromUri );
    }

    // START_NOT_STICKY tells the system not to restart the service after killing it unless new
    // start intents are pending.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved( Intent rootIntent )
  {
    super.onTaskRemoved( rootIntent );
  }

  @Override
  public boolean onUnbind( Intent intent )
  {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  /**
   * A plain download: cached files are not fetched again, and nothing plays automatically.
   */
  @Override
  public final boolean downloadFile( String fromUri )
  {
    return downloadWithOptions( fromUri, false, false, null );
  }

  /**
   * Returns false when there is no map, no URI, no network or no recorded file. Otherwise it
   * returns true, even though a delete on disk finishes later and reports through broadcasts.
   */
  @Override
  public final boolean deleteCachedFile( final String fromUri )
  {
    if( cacheMap == null || fromUri == null || fromUri.length() == 0 || !NetworkChecker.isNetworkAvailable() )
      return false;

    if( !cacheMap.hasFile( fromUri ) )
      return false;

    // An empty recorded path returns true without changing the item.
    final String path = cacheMap.getPath( fromUri );
    if( path != null && path.length() > 0 )
    {
      File file = new File( path );
      if( file.exists() )
      {
        // The delete runs asynchronously. The item is reset to unused and ready only if it
        // succeeds, otherwise an error naming the path is broadcast.
        new FileDeleteTask( new FileDeleteTask.FileDeleteListener()
        {
          @Override
          public void onDeleteComplete( boolean success )
          {
            if( success )
            {
              cacheMap.setUsed( fromUri, false );
              cacheMap.setStatus( fromUri, CacheItem.Status.READY );
              broadcastDeleted( fromUri, path );
            }
            else
            {
              broadcastErrorFor( fromUri, getString( R.string.unable_to_delete_file, path ) );
            }
          }
        } ).execute( path );
        // Returns before the delete finishes, so true here means the delete was started.
        return true;
      }
      else
      {
        // The file is already gone from disk, so the item is reset at once, with no DELETED
        // broadcast.
        cacheMap.setUsed( fromUri, false );
        cacheMap.setStatus( fromUri, CacheItem.Status.READY );
      }
    }
    return true;
  }

  /**
   * Saves the active map under the given name. A null or empty name, or one already being saved,
   * does nothing.
   */
  final void saveFile( String filename )
  {
    startSaver( filename, cacheMap );
  }

  @Override
  public final CacheItem getItem( String fromUri )
  {
    if( cacheMap != null )
      return cacheMap.getItem( fromUri );

    // Without an active map, the empty item is returned rather than null.
    return CacheItem.empty();
  }

  @Override
  public final void setItemStatus( String fromUri, CacheItem.Status status )
  {
    if( cacheMap != null )
      cacheMap.setStatus( fromUri, status );
  }

  @Override
  public final void setItemUsed( String fromUri, boolean used )
  {
    if( cacheMap != null )
      cacheMap.setUsed( fromUri, used );
  }

  @Override
  public final void setItemProgress( String fromUri, int progress )
  {
    if( cacheMap != null )
      cacheMap.setProgress( fromUri, progress );
  }


  @Override
  public final boolean isInCache( String fromUri )
  {
    if( cacheMap != null )
      return cacheMap.containsItem( fromUri );
    return false;
  }

  @Override
  public final boolean hasCachedFile( String fromUri )
  {
    if( cacheMap != null )
      return cacheMap.hasFile( fromUri );
    return false;
  }

  @Override
  public final String getCachePath( String fromUri )
  {
    if( cacheMap != null )
      return cacheMap.getPath( fromUri );
    // Without an active map, an empty string is returned rather than null.
    return "";
  }

  /**
   * Returns true when a download is already pending, the file is already cached, or a new download
   * was started. Returns false for no map, an empty URI, or no network.
   */
  @Override
  public final boolean downloadWithOptions( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent )
  {
    // This file is already being downloaded
    if( isPendingDownload( fromUri ) )
      return true;

    // The pending check above runs before this, so a pending URI returns true even after the map
    // is gone.
    if( cacheMap == null || fromUri == null || fromUri.length() <= 0 )
      return false;

    // With overwrite set, the cached check is skipped and the file is fetched again.
    if( !overwrite && cacheMap.hasFile( fromUri ) )
    {
      String path = cacheMap.getPath( fromUri );
      File file = new File( path );
      // A map entry whose file is missing from disk falls through and is downloaded again.
      if( file.exists() )
      {
        // The READY status and the ALREADY_IN_CACHE broadcast replace a download, and no counter
        // slot is taken.
        cacheMap.setStatus( fromUri, CacheItem.Status.READY );
        Intent cachedIntent = new Intent();
        cachedIntent.setAction( "com.meldelia.ladan.AudioCache.broadcast.ALREADY_IN_CACHE" );
        cachedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        cachedIntent.putExtra( "com.meldelia.ladan.extra.FROM_URI", fromUri );
        cachedIntent.putExtra( "com.meldelia.ladan.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( cachedIntent );

        return true;
      }
    }

    // Only download when the network is available
    if( NetworkChecker.isNetworkAvailable() )
    {
      // QUEUED is set before the downloader starts, and the downloader's DOWNLOADING reply moves
      // the item on.
      cacheMap.setStatus( fromUri, CacheItem.Status.QUEUED );

      // Set the path where the media will be downloaded
      File dir = new File( cacheMap.getDirectory() );
      // Makes sure the cache directory exists. mkdirs returns false when it already exists, and
      // that result is not checked.
      dir.mkdirs();
      // The target path is stored in the map before the download starts, so getPath returns it
      // while the download runs.
      String path = cacheMap.buildPath( fromUri );
      cacheMap.setPath( fromUri, path );

      // Start the downloading task
      Intent intent = new Intent( this, FileDownloader.class );
      intent.putExtra( "com.meldelia.ladan.extra.FROM_URI", fromUri );
      intent.putExtra( "com.meldelia.ladan.extra.TO_PATH", cacheMap.getPath( fromUri ) );
      intent.putExtra( "com.meldelia.ladan.extra.ACCEPT_HEADER", "audio/*" );
      intent.putExtra( "com.meldelia.ladan.extra.AUTOPLAY", autoplay );
      // The current cache name is stamped on the request. If the user switches files before the
      // reply, it no longer matches and goes to the updater path.
      intent.putExtra( "com.meldelia.ladan.extra.AUDIO_CACHE_FILENAME", currentFilename );
      intent.putExtra( "com.meldelia.ladan.extra.TIMESTAMP", System.currentTimeMillis() );
      if( autoplayIntent != null )
        intent.putExtra( "com.meldelia.ladan.extra.AUTOPLAY_INTENT", autoplayIntent );
      // The downloader is always told not to overwrite. The overwrite parameter only decided
      // whether the cached check was skipped.
      intent.putExtra( "com.meldelia.ladan.extra.OVERWRITE", false );

      ArrayList<String> mimeTypes = new ArrayList<>();
      mimeTypes.add( "text/html" );
      intent.putStringArrayListExtra( "com.meldelia.ladan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes );

      // Every download started here raises the counter once and holds the service in the
      // foreground. Completion, cancel and error handlers lower it, and the foreground state is
      // dropped when the counter reaches zero.
      Notification notification = getNotificationBuilder()
          .setContentText( "" )
          .build();
      // Counted before going to the foreground, so each slot matches one later release in a
      // completion, cancel or error handler.
      activeDownloads++;
      startForeground( R.id.audio_download_notification, notification );

      startService( intent );
      // Recorded as pending after the start, which blocks duplicate requests for the same URI
      // until a reply releases it.
      addPendingDownload( fromUri );
      return true;
    }
    return false;
  }

  /**
   * Makes the map for newFilename active. An unknown name gets a fresh map, which is registered
   * and then loaded. A known map takes over the callbacks and, when loadCacheMap is set, is passed
   * the previous map through transferFrom.
   */
  final void switchCurrentFile( String newFilename, boolean loadCacheMap )
  {
    AudioCacheMap newMap = getCacheMap( newFilename );
    if( newMap == null )
    {
      // No cache map existed for this file, so create a new empty one and load the saved cache
      cacheMap = new AudioCacheMap( mapDeleteCallback );
      cacheMap.statusCallback = mapStatusCallback;
      putCacheMap( newFilename, cacheMap );
      // The fresh map is empty until the loader replies. loadFile skips the call if that name is
      // already loading.
      loadFile( newFilename );
    }
    else
    {
      newMap.deleteCallback = mapDeleteCallback;
      newMap.statusCallback = mapStatusCallback;
      // Transfers only when asked, when there was a previous map, and when the two maps are
      // different objects.
      if( loadCacheMap && cacheMap != null && newMap != cacheMap )
        newMap.transferFrom( cacheMap );
      cacheMap = newMap;
    }
    // Set last, so any broadcast fired inside this method still sees the previous current name.
    currentFilename = newFilename;
  }

}
