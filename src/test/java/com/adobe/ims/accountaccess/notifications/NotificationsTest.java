package com.adobe.ims.accountaccess.notifications;

import static com.adobe.ims.accountaccess.ModuleCalls.app;
import static com.adobe.ims.accountaccess.ModuleCalls.module;
import static com.adobe.ims.accountaccess.ModuleCalls.reactContext;
import static com.adobe.ims.accountaccess.ModuleCalls.resolved;
import static com.adobe.ims.accountaccess.ModuleCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import app.notifications.AuthNotifications;
import storage.LocalStorage;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactContext;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  /**
   * The custom payload that the module reads from a push; the tests later expect its userId,
   * "u-1", in action extras and in answer events.
   */
  private static final String PUSH = "{\"notificationId\":\"n-1\",\"userId\":\"u-1\",\"debugId\":\"d-1\"}";

  private final NotificationManager manager = app().getSystemService(NotificationManager.class);
  private NotificationsRNModule notifications;

  /** Starts React, as the app's JavaScript does, and registers the categories. */
  private void startReact() {
    notifications = module("Notifications");
    // resolved blocks until the promise settles. The tests bear out only the order of the first
    // three arguments: action labels Approve and Decline, then the channel name.
    resolved(p -> notifications.registerLocalNotificationCategories("Approve", "Decline", "Sign-in", "Requests", p));
  }

  private static void outsideMainProcess() {
    // Replaces Robolectric's process list with one entry: this pid under the package name plus
    // ":push". Any process-name lookup then sees a non-main process.
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.pid = Process.myPid();
    process.processName = app().getPackageName() + ":push";
    shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
  }

  /**
   * The authStateId becomes the posted notification's tag, so the tests identify notifications by
   * it.
   */
  private static void push(String custom, String authStateId) {
    Robolectric.buildService(BridgingFirebaseMessagingService.class).create().get().onMessageReceived(
        new RemoteMessage(Map.of("title", "Sign in?", "body", "From a new device", "authStateId", authStateId, "custom", custom)));
  }

  private List<String> postedTags() {
    // Sorted, so assertions do not depend on the order the manager returns notifications.
    return Arrays.stream(manager.getActiveNotifications()).map(StatusBarNotification::getTag).sorted().toList();
  }

  private static Intent savedIntent(Notification.Action action) {
    // The intent the PendingIntent was built from, which shows where the button leads and with
    // which extras.
    return shadowOf(action.actionIntent).getSavedIntent();
  }

  @Test
  public void registeringCategoriesMakesTheChannelAndSavesTheLabels() {
    startReact();
    NotificationChannel channel = manager.getNotificationChannel(NotificationsRNModule.CHANNEL_ID);
    assertEquals("Sign-in", channel.getName());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertEquals("Decline", new LocalStorage().readValue("declineLabel", app()));
    // With the channel created under Robolectric, the permission check resolves true.
    assertEquals(true, resolved(notifications::checkPermissions));
  }

  @Test
  public void clearCancelsTheGivenIdsOrAll() {
    startReact();
    outsideMainProcess();
    for (String id : new String[] {"a", "b", "c"}) {
      // Posts three notifications tagged "a", "b" and "c".
      push(PUSH, id);
    }
    resolved(p -> notifications.clearLocalNotifications(new JavaOnlyArray(List.of("a", "b")), p));
    assertEquals(List.of("c"), postedTags());
    // An empty id list clears every notification, not none.
    resolved(p -> notifications.clearLocalNotifications(new JavaOnlyArray(List.of()), p));
    assertEquals(List.of(), postedTags());
  }

  @Test
  public void registeringForRemoteNotificationsSendsTheToken() {
    startReact();
    resolved(notifications::registerForRemoteNotifications);
    // The token event can arrive after the promise resolves, so the test polls for it.
    waitFor(() -> !reactContext().sentToJs.isEmpty());
    assertTrue(reactContext().sentToJs.get(0).startsWith("event remoteNotificationsRegistered {\"token\":"));
  }

  @Test
  public void pushOutsideTheMainProcessShowsTheLabelledActions() {
    startReact();
    outsideMainProcess();
    // A push carrying idsToClean posts nothing of its own, even though it has an authStateId.
    push("{\"idsToClean\":[\"x\"]}", "cleanup");
    assertEquals(List.of(), postedTags());

    push(PUSH, "auth-1");
    Notification notification = manager.getActiveNotifications()[0].getNotification();
    assertEquals("auth-1", manager.getActiveNotifications()[0].getTag());
    assertEquals("Approve", notification.actions[0].title);
    assertEquals("Decline", notification.actions[1].title);
    Intent approve = savedIntent(notification.actions[0]);
    // Approve opens an activity, while Decline, checked next, goes to a background service.
    assertEquals(AuthNotifications.ACTION_ACCEPT, approve.getAction());
    assertEquals(AnswerLocalNotificationActivity.class.getName(), approve.getComponent().getClassName());
    assertEquals("u-1", approve.getStringExtra("EXTRA_USER_ID"));
    assertEquals(AnswerLocalNotificationService.class.getName(),
        savedIntent(notification.actions[1]).getComponent().getClassName());

    push(PUSH, "auth-2");
    // One cleanup push cancels both listed tags.
    push("{\"idsToClean\":[\"auth-1\", \"auth-2\"]}", "cleanup");
    assertEquals(List.of(), postedTags());
  }

  @Test
  public void pushInTheMainProcessReachesJavaScript() {
    startReact();
    ReactContext reactContext = reactContext();
    push(PUSH, "auth-1");
    // In the main process the push is forwarded to JavaScript and no notification is posted.
    assertEquals(List.of(), postedTags());
    String event = reactContext.sentToJs.get(0);
    assertTrue(event, event.startsWith("event remoteNotificationReceived {") && event.contains("\"userId\":\"u-1\""));
  }

  @Test
  public void newTokenWithoutReactRunsTheHeadlessTask() {
    // React was never started here, so the new token can only be handed on by starting
    // PushTokenHandlerService.
    Robolectric.buildService(BridgingFirebaseMessagingService.class).create().get().onNewToken("token-1");
    Intent started = shadowOf(app()).getNextStartedService();
    assertEquals(PushTokenHandlerService.class.getName(), started.getComponent().getClassName());
    assertNull(app().getReactContext());

    Robolectric.buildService(PushTokenHandlerService.class, started).create().startCommand(0, 1);
    assertEquals(List.of("task PushRegistrationHandler {\"token\":\"token-1\"}"), app().getReactContext().sentToJs);
  }

  @Test
  public void answeringCancelsTheNotificationAndHandsTheAnswerOver() {
    startReact();
    ReactContext reactContext = reactContext();
    outsideMainProcess();
    push(PUSH, "auth-1");
    push(PUSH, "auth-2");
    Notification.Action[] first = manager.getActiveNotifications()[0].getNotification().actions;
    Notification.Action[] second = manager.getActiveNotifications()[1].getNotification().actions;

    // Accept from the first notification goes through the activity, and Decline from the second
    // goes through the service, covering both answer paths.
    Robolectric.buildActivity(AnswerLocalNotificationActivity.class, savedIntent(first[0])).setup();
    Robolectric.buildService(AnswerLocalNotificationService.class).get().onHandleIntent(savedIntent(second[1]));
    // The answers reach JavaScript asynchronously; two events are expected, one per answer.
    waitFor(() -> reactContext.sentToJs.size() == 2);
    assertEquals(List.of(), postedTags());
    for (String answer : reactContext.sentToJs) {
      assertTrue(answer, answer.startsWith("event localNotificationAnswered {") && answer.contains("\"userId\":\"u-1\""));
    }
    String answers = String.join("\n", reactContext.sentToJs);
    assertTrue(answers.contains(AuthNotifications.ACTION_ACCEPT) && answers.contains(AuthNotifications.ACTION_DECLINE));
  }

  @Test
  public void acceptToTheServiceIsRefusedAndNoIdDoesNothing() {
    startReact();
    ReactContext reactContext = reactContext();
    outsideMainProcess();
    push(PUSH, "auth-1");
    AnswerLocalNotificationService service = Robolectric.buildService(AnswerLocalNotificationService.class).get();
    Intent accept = savedIntent(manager.getActiveNotifications()[0].getNotification().actions[0]);
    // The service rejects an accept intent, so approval has to go through the activity.
    assertThrows(IllegalAccessError.class, () -> service.onHandleIntent(accept));

    // Neither this decline intent nor the stripped accept intent carries EXTRA_NOTIFICATION_ID, so
    // the test expects both to cancel nothing and send nothing.
    service.onHandleIntent(new Intent(AuthNotifications.ACTION_DECLINE).putExtra("EXTRA_AUTHENTICATION_ID", "auth-1"));
    accept.removeExtra("EXTRA_NOTIFICATION_ID");
    Robolectric.buildActivity(AnswerLocalNotificationActivity.class, accept).setup();
    assertEquals(List.of("auth-1"), postedTags());
    assertEquals(List.of(), reactContext.sentToJs);
  }
}
