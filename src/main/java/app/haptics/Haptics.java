/*
 * Gives a short, fixed-length vibration as haptic feedback. performFeedback fetches the system
 * Vibrator from the given context and runs a single pulse of FEEDBACK_MS.
 */
package app.haptics;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Haptic feedback through the system Vibrator.
 */
public class Haptics {

  private static final long FEEDBACK_MS = 50;

  public void performFeedback(Context context) {
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    // VibrationEffect exists only from API 26, so older releases use the plain millisecond call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(FEEDBACK_MS, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      vibrator.vibrate(FEEDBACK_MS);
    }
  }
}
