package com.adobe.ims.accountaccess;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.notifications.NotificationActionHandler;
import app.notifications.NotificationHelper;

public class AnswerLocalNotificationActivity extends AppCompatActivity {
    // Answers the notification named in the intent in the background, then closes the activity.
    private void handleNotificationAnswer() {
        String string = getIntent().getStringExtra("EXTRA_NOTIFICATION_ID");
        // No id means nothing to answer; the activity only closes.
        if (string == null) {
            finish();
            return;
        }
        String string_action = getIntent().getAction();
        final String string_userId = getIntent().getStringExtra("EXTRA_USER_ID");
        final String string_maid = getIntent().getStringExtra("EXTRA_DEBUG_ID");

        final Context context = this.getApplicationContext();
        String stringExtra = getIntent().getStringExtra("EXTRA_AUTHENTICATION_ID");
        NotificationHelper.cancelNotification(context, stringExtra);
        Log.d("MainActivity", "Handling " + string_action + " for " + string);
        // The answer runs off this thread, so finish() below does not wait for it to complete.
        CodeRunner.runInBackground(() -> {
            NotificationActionHandler.sendAnswer(string, string_userId, string_maid, string_action, context);
            return null;
        });
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleNotificationAnswer();
        // Clearing the id after the first handling makes the onResume call that follows see no id
        // and return, so one launch answers the notification once rather than twice.
        getIntent().removeExtra("EXTRA_NOTIFICATION_ID");
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleNotificationAnswer();
    }
}
