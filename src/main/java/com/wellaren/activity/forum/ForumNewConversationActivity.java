/*
 * Reuses the new-topic screen's layout and send flow, adding a recipients field and sending
 * through newConversation instead of newTopic.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.malayalam.cookbook.recipes.R;
import com.wellaren.context.ApplicationContext;

import app.core.forum.ForumHelper;

/**
 * Sends a new conversation to the recipients (user names, comma separated) in the module
 * ARG_MODULE_ID; result code 1 tells the inbox to reload.
 */
public class ForumNewConversationActivity extends ForumNewTopicActivity {
    public String recipients;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The recipients field sits in the shared forum_compose layout and is made visible here.
        findViewById(R.id.recipients).setVisibility(View.VISIBLE);
    }

    @Override
    public void send(View button) {
        // Stored before super.send, because post reads it on the worker thread that send starts.
        recipients = ((EditText) findViewById(R.id.recipients)).getText().toString().trim();
        // After trim, a field of only spaces counts as empty.
        if (recipients.isEmpty()) {
            Toast.makeText(this, getString(R.string.recipients_missing), Toast.LENGTH_LONG).show();
            return;
        }
        super.send(button);
    }

    @Override
    public ForumHelper.ActionResult post(ApplicationContext appContext, long moduleId, String subject, String text) {
        return appContext.forumManager.newConversation(moduleId, recipients, subject, text);
    }
}
