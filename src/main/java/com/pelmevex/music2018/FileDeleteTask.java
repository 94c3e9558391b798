package com.pelmevex.music2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path that execute gets, off the main thread, and hands the outcome to
 * its DeleteCompletionListener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCompletionListener listener;

    public FileDeleteTask(DeleteCompletionListener listener) { super(); this.listener = listener; }

    @Override
    protected Boolean doInBackground(String... paths) {

        // Only the first path is used. delete gives false both when the file is missing and when
        // it stays, and false leads to a file error.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {

        // onPostExecute runs on the main thread, so the listener changes the service there.
        this.listener.onDeleteComplete(deleted);
    }
}
