/*
 * Robolectric tests of the Haptics module and of CodeRunner's rejection codes. The tests reach the
 * module through ModuleCalls, as the app's package registers it.
 */
package com.adobe.ims.accountaccess;

import static com.adobe.ims.accountaccess.ModuleCalls.app;
import static com.adobe.ims.accountaccess.ModuleCalls.module;
import static com.adobe.ims.accountaccess.ModuleCalls.rejected;
import static com.adobe.ims.accountaccess.ModuleCalls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;

import com.adobe.ims.accountaccess.crypto.CryptoException;
import com.adobe.ims.accountaccess.haptics.HapticsRNModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HapticsTest {
  @Test
  public void feedbackVibratesOnTheMainThreadAndResolvesTrue() {
    HapticsRNModule haptics = module("Haptics");
    Vibrator vibrator = app().getSystemService(Vibrator.class);

    assertEquals(true, resolved(haptics::generateHapticFeedback));
    // The vibration is expected only after the main looper runs its queued work, so the module
    // posts it to the main thread rather than vibrating at once.
    assertFalse(shadowOf(vibrator).isVibrating());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(vibrator).isVibrating());
  }

  @Test
  public void codeRunnerRejectsWithTheCodeOrUnexpected() {
    HapticsRNModule module = module("Haptics");
    // A CryptoException is expected to reject with its error code's name, while any other
    // exception falls back to UNEXPECTED.
    assertEquals("MessageError", rejected(promise -> CodeRunner.runAsync(module, promise, () -> {
      throw new CryptoException(CryptoException.ErrorCode.MessageError);
    })));
    assertEquals(CodeRunner.UNEXPECTED, rejected(promise -> CodeRunner.runAsync(module, promise, () -> {
      throw new IllegalStateException("broken");
    })));
  }
}
