package com.gartetec.mxpmobile.Util;

import android.os.AsyncTask;

/**
 * A simple Async task wrapper for raw and simple tasks. Error catching included.
 */
public abstract class SimpleAsyncTask extends AsyncTask<Void, Void, Object> {

    private static final String LOG_TAG = "MXP Mobile Async";

    /**
     * Runs the subclass work and returns the caught exception, or null on success, so
     * onPostExecute can tell the outcome.
     */
    @Override
    protected Object doInBackground(Void... voids) {
        Exception e = null;
        try {
            doInBackground();
        } catch (Exception ex) {
            e = ex;
            Logger.e(LOG_TAG, ex.getMessage(), ex);
        }
        return e;
    }

    protected abstract void doInBackground();
}
