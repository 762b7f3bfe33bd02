package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        final String subject = ((EditText) findViewById(R.id.subject)).getText().toString();
        final String text = ((EditText) findViewById(R.id.text)).getText().toString();
        new BackgroundTask<Void, Void, ForumHelper.ActionResult>() {
            @Override
            public ForumHelper.ActionResult doInBackground(Void... params) {
                return appContext.forumManager.newTopic(moduleId, forumId, subject, text);
            }

            @Override
            public void onPostExecute(ForumHelper.ActionResult result) {
                if (result.success) {
                    setResult(1);
                    finish();
                } else {
                    ForumSignInActivity.showFailure(ForumNewTopicActivity.this, result);
                }
            }
        }.execute();
    }
}
