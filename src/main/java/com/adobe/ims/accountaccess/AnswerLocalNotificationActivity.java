/*
 * Answers a local-notification action without showing any UI. It reads the ids and the action from
 * the launching intent, cancels the shown notification, sends the answer on a background task and
 * finishes. onCreate and onResume share one handler.
 */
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
        String notificationId = getIntent().getStringExtra("EXTRA_NOTIFICATION_ID");
        // Without a notification id there is nothing to answer, so the activity just closes.
        if (notificationId == null) {
            finish();
            return;
        }
        String action = getIntent().getAction();
        final String userId = getIntent().getStringExtra("EXTRA_USER_ID");
        final String debugId = getIntent().getStringExtra("EXTRA_DEBUG_ID");

        // The application context is captured because the background task may still be running
        // after this activity has finished.
        final Context context = this.getApplicationContext();
        String authenticationId = getIntent().getStringExtra("EXTRA_AUTHENTICATION_ID");
        NotificationHelper.cancelNotification(context, authenticationId);
        Log.d("MainActivity", "Handling " + action + " for " + notificationId);
        CodeRunner.runInBackground(() -> {
            NotificationActionHandler.sendAnswer(notificationId, userId, debugId, action, context);
            return null;
        });
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleNotificationAnswer();
        // Removed after handling so that if onResume then runs, the null check finishes without
        // sending a second answer.
        getIntent().removeExtra("EXTRA_NOTIFICATION_ID");
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleNotificationAnswer();
    }
}
