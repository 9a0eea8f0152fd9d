/*
 * Activity that hands its launch intent to NotificationActionHandler, tagged "AnswerActivity", and
 * then finishes itself.
 */
package com.adobe.ims.accountaccess.notifications;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.notifications.NotificationActionHandler;

import com.adobe.ims.accountaccess.MainApplication;

public class AnswerLocalNotificationActivity extends AppCompatActivity {
  private void handleAnswer() {
    NotificationActionHandler.handleNotificationIntent(getApplicationContext(), getIntent(), (MainApplication) getApplication(), "AnswerActivity");
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    handleAnswer();
    // On a fresh launch onResume follows onCreate, so handleAnswer runs a second time. By then
    // EXTRA_NOTIFICATION_ID has been removed from the intent.
    getIntent().removeExtra("EXTRA_NOTIFICATION_ID");
  }

  @Override
  protected void onResume() {
    super.onResume();
    handleAnswer();
  }
}
