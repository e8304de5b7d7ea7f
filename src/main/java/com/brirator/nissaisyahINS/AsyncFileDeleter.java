package com.brirator.nissaisyahINS;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
@SuppressWarnings("deprecation")
final class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    /**
     * callback must not be null, since onPostExecute calls it with no check.
     */
    AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. Any further paths are ignored. A missing file gives
        // false.
        return new File(paths[0]).delete();
    }

    /**
     * Runs on the main thread, after doInBackground.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
