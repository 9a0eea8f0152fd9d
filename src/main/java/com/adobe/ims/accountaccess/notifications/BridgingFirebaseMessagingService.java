/*
 * Receives Firebase Cloud Messaging pushes and new tokens and passes them to the app. Each
 * message's "custom" JSON string is parsed into a map whose top-level arrays become lists. If the
 * map names notifications under "idsToClean", those notifications are cancelled and nothing else
 * happens. Otherwise, outside the main process an auth notification is shown directly from the
 * data payload, and inside it the map is emitted to the React context. New tokens go to
 * PushEventEmitter in the same way as tokens fetched by NotificationsRNModule.
 */
package com.adobe.ims.accountaccess.notifications;

import app.notifications.AuthNotifications;
import app.notifications.NotificationHelper;
import app.notifications.PushEventEmitter;

import android.content.Context;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.adobe.ims.accountaccess.MainApplication;
import com.facebook.react.bridge.ReactContext;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgingFirebaseMessagingService extends FirebaseMessagingService {
  /**
   * A missing "custom" entry parses as "{}" and gives an empty map, while malformed JSON gives an
   * immutable empty map. Only top-level JSONArray values become lists; nested objects stay
   * JSONObject.
   */
  private Map<String, Object> parseCustomData(RemoteMessage remoteMessage) {
    Map<String, Object> result;
    try {
      String customData = remoteMessage.getData().get("custom");
      JSONObject jsonObject = new JSONObject(customData == null ? "{}" : customData);
      result = new ArrayMap<>(jsonObject.length());
      Iterator<String> keys = jsonObject.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        Object value = jsonObject.opt(key);

        if (value instanceof JSONArray) {
          value = toList((JSONArray) value);
        }

        result.put(key, value);
      }
    } catch (JSONException e) {
      result = Collections.emptyMap();
    }

    return result;
  }

  private List<Object> toList(JSONArray jsonArray) throws JSONException {
    List<Object> result = new ArrayList<>(jsonArray.length());
    for (int i = 0; i < jsonArray.length(); i++) {
      result.add(jsonArray.get(i));
    }

    return result;
  }

  /**
   * The value must be a List, as built by toList, or a ClassCastException yields an empty list.
   * Entries are turned into strings with toString, so [12, "a"] becomes ["12", "a"].
   */
  private List<String> getIdsToClean(Map<String, Object> data) {
    Object idsToClean = data.get("idsToClean");
    if (idsToClean == null) {
      return Collections.emptyList();
    }

    try {
      List<?> idsToCleanList = (List<?>) idsToClean;
      List<String> preChecked = new ArrayList<>(idsToCleanList.size());
      for (int i = 0; i < idsToCleanList.size(); i++) {
        Object object = idsToCleanList.get(i);
        if (object != null) {
          preChecked.add(object.toString());
        }
      }

      return preChecked;
    } catch (ClassCastException ignored) {
      return Collections.emptyList();
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Context context = getApplicationContext();
    ReactContext reactContext = ((MainApplication) getApplication()).getReactContext();

    Map<String, Object> customData = parseCustomData(remoteMessage);
    List<String> idsToClean = getIdsToClean(customData);
    // A message that carries ids to clean is treated only as a cleanup request and never displays
    // anything.
    if (!idsToClean.isEmpty()) {
      for (int i = 0; i < idsToClean.size(); i++) {
        NotificationHelper.cancelNotification(context, idsToClean.get(i));
      }
      return;
    }

    // We have a separate code path to send notifications outside of app process and when it's running
    if (!MainApplication.isMainProcess(context)) {
      try {
        AuthNotifications.showAuthNotification(
            remoteMessage.getData().get("title"),
            remoteMessage.getData().get("body"),
            remoteMessage.getData().get("authStateId"),
            customData,
            context
        );
      } catch (Exception e) {
        // Display errors are logged and swallowed so that one bad payload does not crash the
        // messaging service.
        Log.e("RemoteNotification", "Can't display local", e);
      }
    } else {
      PushEventEmitter.sendRemoteNotification(reactContext, customData);
    }
  }

  @Override
  public void onNewToken(String token) {
    // The new token is pushed through the same PushEventEmitter path used for tokens fetched on
    // request.
    MainApplication application = (MainApplication) getApplication();
    PushEventEmitter.sendTokenSuccess(application.getReactContext(), application.getApplicationContext(), token);
  }
}
