package com.albetro.RingtoneMobileLegendManiac;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: one parameter in, the result handed to a listener on the main
 * thread. A page keeps the running one (raw type) to cancel it when its dialog goes away; a
 * cancelled task delivers nothing.
 */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Does the lookup on the worker thread. */
    protected abstract Result load(Params param);

    /** Hands the result to the listener on the main thread. */
    protected abstract void deliver(Result result);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        return load(params.length > 0 ? params[0] : null);
    }

    @Override
    protected void onPostExecute(Result result) {
        deliver(result);
    }
}
