/*
 * Deletes the given paths on an AsyncTask worker and reports on the main thread whether every
 * delete succeeded.
 */
package com.meldelia.ladan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files away from the main thread, and tells the listener on the main thread
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface FileDeleteListener
  {
    void onDeleteComplete( boolean success );
  }

  private final FileDeleteListener listener;

  public FileDeleteTask( FileDeleteListener listener )
  {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground( String... paths )
  {
    boolean success = true;
    for( String path : paths )
      success &= new File( path ).delete();
    return success;
  }

  @Override
  protected void onPostExecute( Boolean success )
  {
    if( listener != null )
      listener.onDeleteComplete( success );
  }
}
