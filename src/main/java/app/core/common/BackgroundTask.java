package app.core.common;

import android.os.AsyncTask;

/**
 * The app's background work: an AsyncTask whose steps subclasses override as public methods.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
