/*
 * Keeps cache items by URI in insertion order, guarded by the map's own lock. It moves them to and
 * from a private file in a binary form: a count, then per item the URI, path, status name, used
 * flag and progress. Setters create an item on first use, setStatus also tells the status
 * listener, and transferFrom merges in another map and deletes the files that lose out. The
 * loader, saver and updater services call load and save from worker threads while the main thread
 * reads and sets items.
 */
package com.meldelia.ladan;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI. Every method locks the map, so a worker thread can load or save it
 * while the main thread uses it.
 */
public class AudioCacheMap
{
  public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap( null );

  public interface DeleteCallback
  {
    void onDeleteResult( String key, String path, boolean success );
  }

  /**
   * Read once into a local before each use, so a listener swapped from another thread cannot turn
   * null between the check and the call.
   */
  volatile AudioCacheStatusListener statusCallback;
  volatile DeleteCallback deleteCallback;
  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap( DeleteCallback deleteCallback )
  {
    this.deleteCallback = deleteCallback;
  }

  public synchronized boolean containsItem( String key )
  {
    return items.containsKey( key );
  }

  public synchronized CacheItem getItem( String key )
  {
    // Returns the stored item itself, so the caller sees later changes to it. A URI not in the map
    // gets a new empty item that is not stored, so reading never adds an entry.
    CacheItem item = items.get( key );
    return item != null ? item : CacheItem.empty();
  }

  /**
   * Callers must hold the lock. It stores an empty item for a new URI, which is why every setter
   * also creates the entry.
   */
  private CacheItem itemFor( String key )
  {
    CacheItem item = items.get( key );
    if( item == null )
    {
      item = new CacheItem();
      items.put( key, item );
    }
    return item;
  }

  public void setStatus( String key, CacheItem.Status status )
  {
    synchronized( this )
    {
      itemFor( key ).status = status;
    }
    // The listener is called after the lock is released, so it never runs while this thread holds
    // the map.
    AudioCacheStatusListener callback = statusCallback;
    if( callback != null )
      callback.onStatusChanged( key, status );
  }

  public synchronized void setUsed( String key, boolean used )
  {
    itemFor( key ).used = used;
  }

  public synchronized void setPath( String key, String path )
  {
    itemFor( key ).path = path;
  }

  public synchronized void setProgress( String key, int progress )
  {
    itemFor( key ).progress = progress;
  }

  /**
   * @return True if the item holds a downloaded file, which may since have gone from disk
   */
  public synchronized boolean hasFile( String key )
  {
    CacheItem item = items.get( key );
    // A used item whose path is still the empty default counts as having no file.
    return item != null && item.used && item.path != null && item.path.length() > 0;
  }

  public synchronized String getPath( String key )
  {
    return getItem( key ).path;
  }

  /**
   * @return The folder of the downloaded files, under the temporary folder, which Android points
   * at the app's cache folder
   */
  public String getDirectory()
  {
    return new File( System.getProperty( "java.io.tmpdir" ), "audio_cache" ).getAbsolutePath();
  }

  /**
   * @return A path in the cache folder named from the URI's last segment, behind the URI's hash
   * so that two URIs ending alike get two files
   */
  public String buildPath( String key )
  {
    String name = Integer.toHexString( key.hashCode() );
    String segment = Uri.parse( key ).getLastPathSegment();
    if( segment != null && segment.length() > 0 )
      name += "_" + segment;
    return new File( getDirectory(), name ).getAbsolutePath();
  }

  /**
   * Takes the items this map lacks from the other map. A duplicate that is skipped has its file
   * deleted when that file is not the one kept here.
   */
  public void transferFrom( AudioCacheMap other )
  {
    Map<String, CacheItem> others;
    // The other map's entries are copied under its lock alone. This lock is taken only afterwards,
    // so the two locks are never held together.
    synchronized( other )
    {
      others = new LinkedHashMap<>( other.items );
    }
    // Transferred items are not reported to the status listener.
    for( Map.Entry<String, CacheItem> entry : others.entrySet() )
    {
      String key = entry.getKey();
      String path = entry.getValue().path;
      boolean skipped;
      // The check and the put share one lock, so an item added meanwhile by another thread is
      // kept, not overwritten.
      synchronized( this )
      {
        skipped = items.containsKey( key );
        if( !skipped )
          items.put( key, copyOf( entry.getValue() ) );
      }
      // Example: the other map has the URI at /x/a and this map at /x/b, so /x/a is deleted and
      // reported. With the same path in both, nothing is deleted. The file work runs outside the
      // lock.
      if( skipped && path != null && path.length() > 0 && !path.equals( getPath( key ) ) &&
          new File( path ).exists() )
      {
        boolean success = new File( path ).delete();
        DeleteCallback callback = deleteCallback;
        if( callback != null )
          callback.onDeleteResult( key, path, success );
      }
    }
  }

  private static CacheItem copyOf( CacheItem item )
  {
    CacheItem copy = new CacheItem();
    copy.path = item.path;
    copy.status = item.status;
    copy.used = item.used;
    copy.progress = item.progress;
    return copy;
  }

  /**
   * Adds the items of a file in the app's files folder, written by save
   * @throws java.io.FileNotFoundException when there is no such file
   */
  public void load( Context context, String filename ) throws IOException
  {
    // Items are put one at a time as they are read, so a short file ends in EOFException with the
    // earlier items already in the map.
    try( DataInputStream dis = new DataInputStream( new BufferedInputStream( context.openFileInput( filename ) ) ) )
    {
      int count = dis.readInt();
      for( int i = 0; i < count; i++ )
      {
        CacheItem item = new CacheItem();
        String key = dis.readUTF();
        item.path = dis.readUTF();
        // An unknown status name throws IllegalArgumentException, which the loader and updater
        // catch alongside IOException.
        item.status = CacheItem.Status.valueOf( dis.readUTF() );
        item.used = dis.readBoolean();
        item.progress = dis.readInt();
        synchronized( this )
        {
          items.put( key, item );
        }
      }
    }
  }

  /**
   * Writes the items to a file in the app's files folder
   */
  public synchronized void save( Context context, String filename ) throws IOException
  {
    // MODE_PRIVATE replaces any earlier file. The whole write holds the lock, so setters on other
    // threads wait and the file is one consistent snapshot.
    try( DataOutputStream dos = new DataOutputStream(
        new BufferedOutputStream( context.openFileOutput( filename, Context.MODE_PRIVATE ) ) ) )
    {
      dos.writeInt( items.size() );
      for( Map.Entry<String, CacheItem> entry : items.entrySet() )
      {
        CacheItem item = entry.getValue();
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
        dos.writeUTF( entry.getKey() );
        // A null path is written as "", so load reads it back as "".
        dos.writeUTF( item.path != null ? item.path : "" );
        dos.writeUTF( item.status.name() );
        dos.writeBoolean( item.used );
        dos.writeInt( item.progress );
      }
    }
  }
}
