/*
 * Deletes the first path it is given on the AsyncTask background thread, then hands the boolean
 * result to the listener in onPostExecute.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
    {
    public interface DeleteResultListener
        {
        void onResult(boolean success);
        }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
        {
        this.listener = listener;
        }

    @Override
    protected Boolean doInBackground(String... filePaths)
        {
        // Only the first path is used. File.delete gives false for a missing file or a folder that
        // still holds files.
        return new File(filePaths[0]).delete();
        }

    @Override
    protected void onPostExecute(Boolean success)
        {
        // The listener must be non-null; it is called once per execution.
        listener.onResult(success);
        }
    }
