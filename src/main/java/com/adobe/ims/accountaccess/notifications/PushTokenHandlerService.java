/*
 * Headless JS service that starts the "PushRegistrationHandler" JS task, passing the intent's
 * extras as the task arguments.
 */
package com.adobe.ims.accountaccess.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.concurrent.TimeUnit;

public class PushTokenHandlerService extends HeadlessJsTaskService {
  @Override
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null) {
      // Returning null when the intent has no extras means no JS task is started.
      return null;
    }

    // The task times out after 10,000 ms, and the final true allows it to run while the app is in
    // the foreground.
    return new HeadlessJsTaskConfig(
        "PushRegistrationHandler", Arguments.fromBundle(extras),
        TimeUnit.SECONDS.toMillis(10), // timeout for the task
        true
    );
  }
}
