/*
 * Handles each request on an IntentService worker thread. It opens an HTTP connection to FROM_URI
 * with an optional Accept header, refuses a non-2xx answer or a listed content type, and streams
 * the body into TO_PATH. Each step is broadcast locally with the request's URI, path and cache
 * file name. onDestroy cancels through the destroyed flag, and both a failure and a cancel delete
 * the partial file.
 */
package com.meldelia.ladan;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, and tells of it with DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED
 */
public class FileDownloader extends IntentService
{
  /**
   * Set on the main thread when the service is destroyed, and read by the download loop on the
   * worker thread
   */
  private volatile boolean destroyed;

  public FileDownloader()
  {
    super( "FileDownloader" );
  }

  @Override
  public void onDestroy()
  {
    // Set before super.onDestroy so the worker's next loop check sees it. A read already blocked
    // waits for data or end of stream before that check.
    destroyed = true;
    super.onDestroy();
  }

  /**
   * Every answer carries these three extras, so a receiver can match it to its request and cache
   * file.
   */
  private Intent reply( Intent request, String action )
  {
    Intent intent = new Intent( action );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.meldelia.ladan.extra.FROM_URI", request.getStringExtra( "com.meldelia.ladan.extra.FROM_URI" ) );
    intent.putExtra( "com.meldelia.ladan.extra.TO_PATH", request.getStringExtra( "com.meldelia.ladan.extra.TO_PATH" ) );
    intent.putExtra( "com.meldelia.ladan.extra.AUDIO_CACHE_FILENAME",
        request.getStringExtra( "com.meldelia.ladan.extra.AUDIO_CACHE_FILENAME" ) );
    return intent;
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance( this );
    // Sent before connecting, so DOWNLOADING arrives even for a request that then fails at once.
    broadcaster.sendBroadcast( reply( intent, "com.meldelia.ladan.FileDownloader.broadcast.DOWNLOADING" ) );

    File file = new File( intent.getStringExtra( "com.meldelia.ladan.extra.TO_PATH" ) );
    HttpURLConnection connection = null;
    try
    {
      // A malformed URI throws MalformedURLException, an IOException, so it ends in ERROR like a
      // network failure.
      connection = (HttpURLConnection) new URL( intent.getStringExtra( "com.meldelia.ladan.extra.FROM_URI" ) ).openConnection();
      String accept = intent.getStringExtra( "com.meldelia.ladan.extra.ACCEPT_HEADER" );
      if( accept != null )
        connection.setRequestProperty( "Accept", accept );

      int code = connection.getResponseCode();
      // Example: a 500 answer throws with a message starting "HTTP 500", before any file is
      // created.
      if( code < 200 || code > 299 )
        throw new IOException( "HTTP " + code + " " + connection.getResponseMessage() );

      // A content type such as "text/html; charset=utf-8" is compared by its media type alone
      String contentType = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra( "com.meldelia.ladan.extra.UNACCEPTABLE_MIME_TYPES" );
      if( contentType != null && unacceptable != null )
      {
        // The list's entries must be lowercase media types without parameters, since they are
        // compared exactly.
        String mimeType = contentType.split( ";" )[0].trim().toLowerCase( Locale.ROOT );
        if( unacceptable.contains( mimeType ) )
          throw new IOException( "Unacceptable content type " + mimeType );
      }

      // -1 when the server sends no length, and that is what goes out as TOTAL_BYTES.
      long totalBytes = connection.getContentLengthLong();
      long progressBytes = 0;
      // Creates the cache folder on first use, before FileOutputStream opens the file in it.
      file.getParentFile().mkdirs();
      try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ) )
      {
        // One PROGRESS broadcast per read of up to 64 KiB. Example: a 200000-byte body gives at
        // least four, since 200000 / 65536 is just over three.
        byte[] buffer = new byte[65536];
        int count;
        while( !destroyed && (count = in.read( buffer )) != -1 )
        {
          out.write( buffer, 0, count );
          progressBytes += count;
          Intent progressIntent = reply( intent, "com.meldelia.ladan.FileDownloader.broadcast.PROGRESS" );
          progressIntent.putExtra( "com.meldelia.ladan.extra.PROGRESS_BYTES", progressBytes );
          progressIntent.putExtra( "com.meldelia.ladan.extra.TOTAL_BYTES", totalBytes );
          broadcaster.sendBroadcast( progressIntent );
        }
      }

      // Checked again because the loop ends on the flag as well as at end of stream. A cancelled
      // download keeps no partial file.
      if( destroyed )
      {
        file.delete();
        broadcaster.sendBroadcast( reply( intent, "com.meldelia.ladan.FileDownloader.broadcast.CANCELLED" ) );
      }
      else
      {
        // The autoplay flag, false when absent, and the PendingIntent, null when absent, are
        // passed on for the receiver.
        PendingIntent autoplayIntent = intent.getParcelableExtra( "com.meldelia.ladan.extra.AUTOPLAY_INTENT" );
        Intent downloadedIntent = reply( intent, "com.meldelia.ladan.FileDownloader.broadcast.DOWNLOADED" );
        downloadedIntent.putExtra( "com.meldelia.ladan.extra.AUTOPLAY",
            intent.getBooleanExtra( "com.meldelia.ladan.extra.AUTOPLAY", false ) );
        downloadedIntent.putExtra( "com.meldelia.ladan.extra.AUTOPLAY_INTENT", autoplayIntent );
        broadcaster.sendBroadcast( downloadedIntent );
      }
    } catch( IOException ioException )
    {
      // Deletes whatever part was written. If the failure came before the file was opened, delete
      // just returns false.
      file.delete();
      Intent errorIntent = reply( intent, "com.meldelia.ladan.FileDownloader.broadcast.ERROR" );
      // toString gives the class and message, e.g. "java.io.IOException: Unacceptable content type
      // text/html".
      errorIntent.putExtra( "com.meldelia.ladan.extra.ERROR_MESSAGE", ioException.toString() );
      broadcaster.sendBroadcast( errorIntent );
    } finally
    {
      // Runs on success, cancel and error alike.
      if( connection != null )
        connection.disconnect();
    }
  }
}
