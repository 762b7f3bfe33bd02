package app.core.common;

import android.util.Log;

import app.core.constant.Constants;

/**
 * Stand-in for the analytics service, which can't be had here: it only logs the screens shown.
 */
public class Analytics {
    public void trackScreen(Constants.Screen screen) {
        Log.i("Analytics", "screen " + screen);
    }
}
