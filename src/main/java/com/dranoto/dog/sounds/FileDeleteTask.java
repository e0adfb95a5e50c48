/*
 * Runs one File.delete off the main thread and passes the boolean it returns to the stored
 * callback once back on the main thread.
 */
package com.dranoto.dog.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and hands the result to its callback on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Receives the result of the deletion.
     */
    interface Callback {
        /**
         * @param result true when the file was deleted
         */
        void onResult(boolean result);
    }

    private final Callback callback;

    /**
     * @param callback told of the result on the main thread
     */
    FileDeleteTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used, so execute must be given at least one; false comes back
        // when the file is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        callback.onResult(result);
    }
}
