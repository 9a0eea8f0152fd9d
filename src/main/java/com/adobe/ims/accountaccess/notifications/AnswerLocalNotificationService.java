/*
 * IntentService that forwards notification-action intents to NotificationActionHandler, tagged
 * "AnswerService", on the service's worker thread.
 */
package com.adobe.ims.accountaccess.notifications;

import app.notifications.NotificationActionHandler;

import android.app.IntentService;
import android.content.Intent;

import com.adobe.ims.accountaccess.MainApplication;

public class AnswerLocalNotificationService extends IntentService {

  public AnswerLocalNotificationService() {
    // The simple class name becomes the name of the worker thread.
    super(AnswerLocalNotificationService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent carries nothing to handle, so it is ignored.
    if (intent == null) {
      return;
    }

    if ("com.adobe.ims.accountaccess.ACCEPT".equals(intent.getAction())) {
      // The ACCEPT action is refused through this service by throwing an error, so such intents
      // never reach NotificationActionHandler here.
      throw new IllegalAccessError("Sending com.adobe.ims.accountaccess.ACCEPT is not allowed");
    }

    NotificationActionHandler.handleNotificationIntent(getApplicationContext(), intent, (MainApplication) getApplication(), "AnswerService");
  }
}
