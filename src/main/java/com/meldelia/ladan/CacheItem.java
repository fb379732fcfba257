/*
 * Holds one cache entry's file path, status, used flag and download progress as plain mutable
 * fields.
 */
package com.meldelia.ladan;

/**
 * One entry of the audio cache: where its file is, and how far it has come
 */
public class CacheItem
{
  public enum Status
  {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  /**
   * Starts as "" rather than null, so an item never given a path reads as having none.
   */
  public String path = "";
  public Status status = Status.READY;
  public boolean used;
  public int progress;

  /**
   * @return A new item with no file, as returned for a URI that is not in the cache
   */
  public static CacheItem empty()
  {
    return new CacheItem();
  }
}
