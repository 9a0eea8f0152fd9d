/*
 * Turns a tapped approve or decline action into an answer for JavaScript. handleNotificationIntent
 * reads the extras that AuthNotifications put on the intent, cancels the notification by its
 * authentication id, then runs sendAnswer on CodeRunner's thread pool. sendAnswer packs the ids
 * and the action into a map and emits it as ANSWER_EVENT through PushEventEmitter.
 */
package app.notifications;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adobe.ims.accountaccess.CodeRunner;
import com.adobe.ims.accountaccess.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

/**
 * Answers a notification's approve or decline action: cancels the notification and hands the
 * answer to JavaScript.
 */
public final class NotificationActionHandler {

  public static final String ANSWER_EVENT = "localNotificationAnswered";

  private NotificationActionHandler() {
  }

  public static void handleNotificationIntent(
    Context context, Intent intent, MainApplication application, String tag
  ) {
    final String notificationId = intent.getStringExtra("EXTRA_NOTIFICATION_ID");
    // No id means nothing to answer.
    if (notificationId == null) {
      return;
    }
    final String action = intent.getAction();
    final String userId = intent.getStringExtra("EXTRA_USER_ID");
    final String debugId = intent.getStringExtra("EXTRA_DEBUG_ID");
    // Cancelling before the background step removes the notification even when no React context is
    // there to take the answer.
    NotificationHelper.cancelNotification(context, intent.getStringExtra("EXTRA_AUTHENTICATION_ID"));
    Log.d(tag, "Handling " + action + " for " + notificationId);
    // The lambda returns null because runInBackground takes a Callable.
    CodeRunner.runInBackground(() -> {
      sendAnswer(notificationId, userId, debugId, action, application);
      return null;
    });
  }

  /** Hands the answer to JavaScript as an event when a React context runs. */
  public static void sendAnswer(
    String notificationId, String userId, String debugId, String action, Context context
  ) {
    // The application's React context is null before React Native has started; the answer is then
    // logged and dropped, not queued.
    final ReactContext reactContext = ((MainApplication) context.getApplicationContext()).getReactContext();
    if (reactContext == null) {
      Log.w("NotificationAnswer", "No React context for the answer to " + notificationId);
      return;
    }
    final WritableMap answer = Arguments.createMap();
    answer.putString("notificationId", notificationId);
    answer.putString("userId", userId);
    answer.putString("debugId", debugId);
    answer.putString("action", action);
    PushEventEmitter.emit(reactContext, ANSWER_EVENT, answer);
  }
}
