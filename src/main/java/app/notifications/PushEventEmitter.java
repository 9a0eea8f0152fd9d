/*
 * Delivers push-token results and incoming push messages to JavaScript. Token success and failure
 * both go through send. When a React context is given, send emits a one-key map as an event;
 * otherwise it starts PushTokenHandlerService with the same key and value as an intent extra.
 * Incoming messages are only emitted, and with no React context they are dropped.
 */
package app.notifications;

import android.content.Context;
import android.content.Intent;

import com.adobe.ims.accountaccess.notifications.PushTokenHandlerService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;

/**
 * Hands push tokens and messages to JavaScript: as events while React runs, else the token
 * outcomes through PushTokenHandlerService's headless task.
 */
public final class PushEventEmitter {

  public static final String TOKEN_EVENT = "remoteNotificationsRegistered";
  public static final String TOKEN_ERROR_EVENT = "remoteNotificationRegistrationError";
  public static final String NOTIFICATION_EVENT = "remoteNotificationReceived";

  private PushEventEmitter() {
  }

  public static void sendTokenSuccess(ReactContext reactContext, Context context, String token) {
    send(reactContext, context, TOKEN_EVENT, "token", token);
  }

  public static void sendTokenFailure(ReactContext reactContext, Context context, Exception exception) {
    // The failure travels as the exception's toString text under the error key; a null exception
    // becomes the text null.
    send(reactContext, context, TOKEN_ERROR_EVENT, "error", String.valueOf(exception));
  }

  public static void sendRemoteNotification(ReactContext reactContext, Map<String, ?> data) {
    if (reactContext != null) {
      emit(reactContext, NOTIFICATION_EVENT, Arguments.makeNativeMap(data));
    }
  }

  /**
   * Package-private so that NotificationActionHandler sends its answer event through this same
   * device event emitter.
   */
  static void emit(ReactContext reactContext, String eventName, Object data) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
  }

  private static void send(ReactContext reactContext, Context context, String eventName, String key, String value) {
    if (reactContext != null) {
      WritableMap data = Arguments.createMap();
      data.putString(key, value);
      emit(reactContext, eventName, data);
    } else {
      context.startService(new Intent(context, PushTokenHandlerService.class).putExtra(key, value));
    }
  }
}
