/*
 * Thin wrappers over the system NotificationManager, each fetching the manager from the given
 * context on every call. Notifications are posted and cancelled with the authentication id as tag
 * and the fixed NOTIFICATION_ID, so the tag alone tells them apart.
 */
package app.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's notifications are posted under the authentication id as tag, with one notification id.
 */
public final class NotificationHelper {

  public static final int NOTIFICATION_ID = 1;

  private NotificationHelper() {
  }

  private static NotificationManager manager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public static boolean areNotificationsEnabled(Context context) {
    return manager(context).areNotificationsEnabled();
  }

  public static void cancelAllNotifications(Context context) {
    manager(context).cancelAll();
  }

  /**
   * Cancelling needs the same tag and id that notify used; a null authentication id matches only a
   * notification posted without a tag.
   */
  public static void cancelNotification(Context context, String authenticationId) {
    manager(context).cancel(authenticationId, NOTIFICATION_ID);
  }

  public static void createChannel(Context context, NotificationChannel channel) {
    manager(context).createNotificationChannel(channel);
  }

  static void notify(Context context, String authenticationId, Notification notification) {
    manager(context).notify(authenticationId, NOTIFICATION_ID, notification);
  }
}
