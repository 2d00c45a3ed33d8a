/*
 * Runs file deletions on an AsyncTask worker thread and hands one combined result to the callback
 * on the main thread; with no paths the result is true.
 */
package com.GalleRo.KillshotEminemSong;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread; the callback hears whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= keeps deleting the remaining paths after a failure, unlike &&, while any
            // single failure still makes the result false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFileDeleted(success);
        }
    }
}
