/*
 * React Native module for notifications. It checks whether notifications are enabled, cancels
 * local notifications, requests the Firebase messaging token and sets up the approve and decline
 * labels and the notification channel. Every method runs its work through CodeRunner.runAsync with
 * the caller's promise. The token request's outcome reaches JS separately through PushEventEmitter
 * events, not through the promise.
 */
package com.adobe.ims.accountaccess.notifications;

import app.notifications.NotificationChannelFactory;
import app.notifications.NotificationHelper;
import app.notifications.PushEventEmitter;

import storage.LocalStorage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import com.adobe.ims.accountaccess.BaseRNModule;
import com.adobe.ims.accountaccess.CodeRunner;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationsRNModule extends BaseRNModule {
  /**
   * Identifier of the channel that registerLocalNotificationCategories creates.
   */
  public static final String CHANNEL_ID = "adobe_ims_passwordless";
  private static final int DEFAULT_VISIBILITY = Notification.VISIBILITY_PUBLIC;
  /**
   * Android vibration timings in milliseconds: no initial delay, a 250 ms buzz, a 250 ms pause,
   * then another 250 ms buzz.
   */
  private static final long[] VIBRATION_PATTERN = {0, 250, 250, 250};
  private static final int LIGHT_COLOR = Color.GREEN;

  private final LocalStorage storageAdapter;

  @ReactMethod
  public void checkPermissions(Promise promise) {
    CodeRunner.runAsync(this, promise, () ->
        NotificationHelper.areNotificationsEnabled(getApplicationContext())
    );
  }


  @ReactMethod
  public void clearLocalNotifications(ReadableArray ids, Promise promise) {
    CodeRunner.runAsync(this, promise, () -> {
      // An empty id array means every notification is cancelled; otherwise each listed id is
      // cancelled one by one.
      if (ids.size() == 0) {
        NotificationHelper.cancelAllNotifications(getApplicationContext());
      } else {
        for (int i = 0; i < ids.size(); i++) {
          NotificationHelper.cancelNotification(getApplicationContext(), ids.getString(i));
        }
      }
      return null;
    });
  }

  @ReactMethod
  public void registerForRemoteNotifications(Promise promise) {
    CodeRunner.runAsync(this, promise, () -> {
      // The lambda returns null right after attaching the listener, so the promise settles before
      // the token arrives. Success or failure is delivered later as a PushEventEmitter event.
      FirebaseMessaging.getInstance().getToken()
          .addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
              PushEventEmitter.sendTokenSuccess(getReactApplicationContext(), getApplicationContext(), task.getResult());
            } else {
              Exception e = task.getException();
              PushEventEmitter.sendTokenFailure(getReactApplicationContext(), getApplicationContext(), e);
            }
          });

      return null;
    });
  }

  @ReactMethod
  public void registerLocalNotificationCategories(String firstButtonTitle, String secondButtonName, String channelName, String description, Promise promise) {
    CodeRunner.runAsync(this, promise, () -> {
      // The button labels are stored on every API level, under "approveLabel" and "declineLabel",
      // even though the channel below is only created on API 26 and later.
      storageAdapter.saveValue("approveLabel", firstButtonTitle, getApplicationContext());
      storageAdapter.saveValue("declineLabel", secondButtonName, getApplicationContext());

      // Notification channels exist only from Android O (API 26), so older versions skip this
      // block.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The channel uses high importance, the default notification sound with notification-event
        // usage, the vibration pattern, green lights and public lock-screen visibility.
        NotificationChannel notificationChannel = NotificationChannelFactory.createChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setDescription(description);
        notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
            .build());

        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(VIBRATION_PATTERN);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(LIGHT_COLOR);
        notificationChannel.setLockscreenVisibility(DEFAULT_VISIBILITY);

        NotificationHelper.createChannel(getApplicationContext(), notificationChannel);
      }
      return null;
    });
  }

  public NotificationsRNModule(ReactApplicationContext reactContext, LocalStorage storageAdapter) {
    super(reactContext);
    this.storageAdapter = storageAdapter;
  }
}
