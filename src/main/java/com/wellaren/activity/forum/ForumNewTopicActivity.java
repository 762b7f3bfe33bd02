/*
 * Collects a subject and text, posts them on a background task, and either closes with result 1 or
 * shows the failure and stays open. send is the shared flow and post the overridable step, so a
 * subclass changes only what is sent.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.malayalam.cookbook.recipes.R;
import com.wellaren.context.ApplicationContext;

import app.core.common.BackgroundTask;
import app.core.forum.ForumHelper;

/**
 * Posts a new topic in the forum ARG_FORUM_ID of the module ARG_MODULE_ID; result code 1 tells the
 * list to reload.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_compose);
    }

    public void send(View button) {
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // 0 when the extra is missing.
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final String subject = ((EditText) findViewById(R.id.subject)).getText().toString();
        final String text = ((EditText) findViewById(R.id.text)).getText().toString();
        // Subject and text are not trimmed, so only fully empty fields are refused here.
        if (subject.isEmpty() || text.isEmpty()) {
            Toast.makeText(this, getString(R.string.compose_missing), Toast.LENGTH_LONG).show();
            return;
        }
        new BackgroundTask<Void, Void, ForumHelper.ActionResult>() {
            @Override
            public ForumHelper.ActionResult doInBackground(Void... params) {
                // Runs on the worker thread, so the request stays off the UI thread.
                return post(appContext, moduleId, subject, text);
            }

            @Override
            public void onPostExecute(ForumHelper.ActionResult result) {
                // Runs on the UI thread; setResult comes before finish so the caller receives code
                // 1.
                if (result.success) {
                    setResult(1);
                    finish();
                } else {
                    // The failure, with the server's message or none, goes to the sign-in screen's
                    // shared display.
                    ForumSignInActivity.showFailure(ForumNewTopicActivity.this, result);
                }
            }
        }.execute();
    }

    /**
     * Sends what was written; the new-conversation screen sends a conversation instead.
     */
    public ForumHelper.ActionResult post(ApplicationContext appContext, long moduleId, String subject, String text) {
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, text);
    }
}
