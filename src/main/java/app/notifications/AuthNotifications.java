/*
 * Posts a sign-in request notification with approve and decline buttons whose labels are read from
 * LocalStorage. showAuthNotification builds one answer intent per action through answerIntent and
 * wraps each in a pending intent keyed by requestCode. It then posts the notification through
 * NotificationHelper under authStateId as tag, and NotificationActionHandler later cancels it by
 * that same id. Approve opens AnswerLocalNotificationActivity, and decline starts
 * AnswerLocalNotificationService.
 */
package app.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import storage.LocalStorage;

import com.adobe.ims.accountaccess.notifications.AnswerLocalNotificationActivity;
import com.adobe.ims.accountaccess.notifications.AnswerLocalNotificationService;
import com.adobe.ims.accountaccess.notifications.NotificationsRNModule;

import java.util.Map;
import java.util.Objects;

/**
 * Shows a sign-in request with approve and decline actions, labelled as JavaScript last registered.
 */
public final class AuthNotifications {

  public static final String ACTION_ACCEPT = "com.adobe.ims.accountaccess.ACCEPT";
  public static final String ACTION_DECLINE = "com.adobe.ims.accountaccess.DECLINE";

  private AuthNotifications() {
  }

  public static void showAuthNotification(
    String title, String body, String authStateId, Map<String, ?> customData, Context context
  ) {
    final LocalStorage storage = new LocalStorage();
    // Approve targets an activity, and the given context need not be an activity, so the intent
    // needs FLAG_ACTIVITY_NEW_TASK.
    final Intent approve = answerIntent(context, AnswerLocalNotificationActivity.class, ACTION_ACCEPT, authStateId, customData)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    final Intent decline = answerIntent(context, AnswerLocalNotificationService.class, ACTION_DECLINE, authStateId, customData);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
    // code, so a repeated request for one authStateId carries the newest data. FLAG_IMMUTABLE
    // stops whoever fires the pending intent from altering it.
    final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Notification channels exist from API 26; older releases use the builder without a channel.
    final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, NotificationsRNModule.CHANNEL_ID)
        : new Notification.Builder(context);
    // A label that was never saved reads back as null from LocalStorage.
    builder.setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .addAction(new Notification.Action.Builder(null, storage.readValue("approveLabel", context),
            PendingIntent.getActivity(context, requestCode(authStateId, ACTION_ACCEPT), approve, flags)).build())
        .addAction(new Notification.Action.Builder(null, storage.readValue("declineLabel", context),
            PendingIntent.getService(context, requestCode(authStateId, ACTION_DECLINE), decline, flags)).build());
    // The tag is authStateId and the id is fixed, so a second request with the same authStateId
    // replaces the first notification.
    NotificationHelper.notify(context, authStateId, builder.build());
  }

  private static Intent answerIntent(
    Context context, Class<?> target, String action, String authStateId, Map<String, ?> customData
  ) {
    // Each customData value becomes a string through Objects.toString, and a missing key gives a
    // null extra. A null notification id makes NotificationActionHandler ignore the tap.
    return new Intent(context, target)
        .setAction(action)
        .putExtra("EXTRA_NOTIFICATION_ID", Objects.toString(customData.get("notificationId"), null))
        .putExtra("EXTRA_USER_ID", Objects.toString(customData.get("userId"), null))
        .putExtra("EXTRA_DEBUG_ID", Objects.toString(customData.get("debugId"), null))
        .putExtra("EXTRA_AUTHENTICATION_ID", authStateId);
  }

  /** One request code per notification and action, so that their pending intents stay apart. */
  private static int requestCode(String authStateId, String action) {
    return Objects.hash(authStateId, action);
  }
}
