/*
 * Runs a task with the default locale switched to English whenever the current locale's display
 * name is empty or begins with a right-to-left character, restoring it in a finally block. The
 * default locale is process-wide, so other threads see the switch while the task runs. A
 * CryptoException or a runtime exception propagates unchanged, and any other checked exception
 * becomes Unexpected.
 */
package com.adobe.ims.accountaccess.crypto;

import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.Callable;

public abstract class LocaleSafeRunner {

  public static <T> T runWithEnglishLocale(Callable<T> task) throws CryptoException {
    final Locale current = Locale.getDefault();
    final boolean changed = isRightToLeft(current);
    if (changed) { // Temporarily set to English Locale
      Locale.setDefault(Locale.ENGLISH);
    }
    try {
      return task.call();
    } catch (Exception e) {
      // If unchecked or anything else, rethrow carefully.
      if (e instanceof CryptoException) {
        throw (CryptoException) e;
      } else if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new CryptoException(CryptoException.ErrorCode.Unexpected, e);
      }
    } finally {
      if (changed) { // Be certain to restore
        Locale.setDefault(current);
      }
    }
  }

  /**
   * Judges only the first character of the locale's display name; "English" starts with a
   * left-to-right letter and gives false, while an Arabic display name starts with an Arabic
   * letter and gives true. An empty name also counts as right-to-left.
   */
  private static boolean isRightToLeft(Locale locale) {
    if (TextUtils.isEmpty(locale.getDisplayName())) {
      return true;
    }
    byte direction = Character.getDirectionality(locale.getDisplayName().charAt(0));
    return !(
      direction != Character.DIRECTIONALITY_RIGHT_TO_LEFT
      && direction != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
      && direction != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
      && direction != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
    );
  }
}
