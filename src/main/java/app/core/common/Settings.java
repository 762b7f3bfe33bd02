/*
 * Reads user settings from the private "settings" preferences file and falls back to resource
 * defaults.
 */
package app.core.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.malayalam.cookbook.recipes.R;

/**
 * The user's settings, with their defaults in the app's resources.
 */
public class Settings {
    public final Context context;
    public final SharedPreferences preferences;

    public Settings(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file to this app.
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * 1: search through the action bar's search item; 2: through the search box in the app bar.
     */
    public int getSearchMode() {
        // A stored value wins; until one is written, R.integer.search_mode is returned.
        return preferences.getInt("search_mode", context.getResources().getInteger(R.integer.search_mode));
    }
}
