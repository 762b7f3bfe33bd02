/*
 * Signs in to a forum module and keeps the credentials only when the sign-in succeeds. onCreate
 * looks up the module named by the intent. The sign_in button's click calls signIn, which checks
 * both fields, logs in on a BackgroundTask and then either saves the credentials and closes the
 * screen or shows the failure through showFailure. Other screens can reuse showFailure for any
 * failed ActionResult.
 */
package com.wellaren.activity.forum;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.malayalam.cookbook.recipes.R;
import com.wellaren.context.ApplicationContext;

import app.core.common.BackgroundTask;
import app.core.forum.ForumHelper;
import app.core.model.forum.ForumModule;

/**
 * Signs in to the forum module ARG_MODULE_ID and keeps the credentials, so that the lists can sign
 * in again later.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public ForumModule module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing ARG_MODULE_ID extra reads as 0, and that id is passed to getModule unchanged.
        module = appContext.forumManager.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
    }

    public void signIn(View button) {
        final String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
        final String password = ((EditText) findViewById(R.id.password)).getText().toString();
        // Empty fields are refused here, before any request is made, so a blank form never reaches
        // the server.
        if (userName.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getString(R.string.sign_in_missing), Toast.LENGTH_LONG).show();
            return;
        }
        new BackgroundTask<Void, Void, ForumHelper.ActionResult>() {
            @Override
            public ForumHelper.ActionResult doInBackground(Void... params) {
                // The login runs off the UI thread; its result comes back to onPostExecute on the
                // UI thread.
                return appContext.forumManager.login(userName, password);
            }

            @Override
            public void onPostExecute(ForumHelper.ActionResult result) {
                if (result.success) {
                    // Credentials are saved only after a successful login, so a wrong password
                    // never replaces ones kept earlier; finish then returns to the screen that
                    // opened this one.
                    appContext.credentials.save(module, userName, password);
                    finish();
                } else {
                    showFailure(ForumSignInActivity.this, result);
                }
            }
        }.execute();
    }

    /**
     * The server's message, or the standard one when it gave none.
     */
    public static void showFailure(Context context, ForumHelper.ActionResult result) {
        // TextUtils.isEmpty treats null and "" alike, so a failure with no message, or with an
        // empty one, shows standard_error_message; a message such as "Incorrect user name or
        // password." is shown exactly as the server sent it.
        String message = TextUtils.isEmpty(result.message) ? context.getString(R.string.standard_error_message) : result.message;
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
