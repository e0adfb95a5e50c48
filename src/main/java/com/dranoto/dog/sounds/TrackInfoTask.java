package com.dranoto.dog.sounds;

import android.os.AsyncTask;

/**
 * Common type of the fetches behind progress dialog 3, so that
 * Audio120785 can keep and cancel whichever one is running.
 * @param <Params> what the fetch is given
 * @param <Result> what the fetch hands to its listener
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
