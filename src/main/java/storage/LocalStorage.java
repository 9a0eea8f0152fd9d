/*
 * Keeps string values between runs in one private SharedPreferences file, opened from the given
 * context on every call.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the app keeps between runs, in its SharedPreferences.
 */
public class LocalStorage {

  private static final String PREFERENCES = "LocalStorage";

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  public void saveValue(String key, String value, Context context) {
    // apply writes to disk in the background, but a later readValue in the same process sees the
    // new value at once.
    preferences(context).edit().putString(key, value).apply();
  }

  public String readValue(String key, Context context) {
    return preferences(context).getString(key, null);
  }
}
