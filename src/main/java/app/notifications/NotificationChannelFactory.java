/*
 * Builds a NotificationChannel from an id, a name and an importance level, ready to pass to
 * NotificationHelper.createChannel.
 */
package app.notifications;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {

  private NotificationChannelFactory() {
  }

  public static NotificationChannel createChannel(String id, String name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
