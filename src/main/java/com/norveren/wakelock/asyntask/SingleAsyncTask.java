package com.norveren.wakelock.asyntask;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the main thread, then onExecuteSucceed with its result, or
 * onExecuteFailed with what it threw, on the main thread.
 */
public abstract class SingleAsyncTask<A, Result> extends AsyncTask<A, Void, Result> {
    private Exception exception;

    protected abstract Result doInBackground();

    @Override
    protected final Result doInBackground(A... params) {
        try {
            return doInBackground();
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (exception == null) {
            onExecuteSucceed(result);
        } else {
            onExecuteFailed(exception);
        }
    }

    protected void onExecuteSucceed(Result result) {
    }

    protected void onExecuteFailed(Exception e) {
    }

    public void executeSingle() {
        execute();
    }
}
