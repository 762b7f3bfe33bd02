/*
 * Stores one user name and password per forum module in the private "credentials" preferences,
 * keyed by the module id.
 */
package app.core.forum;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.model.forum.ForumModule;

/**
 * The user name and password of each forum module, kept in the app's preferences so that the
 * topic list can sign in again.
 */
public class Credentials {
    public final SharedPreferences preferences;

    public Credentials(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        // Null when nothing was saved for this module; module 7 uses the key "user_7".
        return preferences.getString("user_" + module.id, null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString("password_" + module.id, null);
    }

    public void save(ForumModule module, String userName, String password) {
        // apply writes to disk in the background, but the getters see the new values at once.
        preferences.edit().putString("user_" + module.id, userName).putString("password_" + module.id, password).apply();
    }
}
