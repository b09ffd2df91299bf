/*
 * Static wrappers over android.util.Log under the tag "Metok_Tag", each formatting the message as
 * "< thread name > message". Debug output, with or without an exception, appears only in test
 * mode; error and warning output always appears.
 */
package com.xiaomi.metok;

import android.annotation.SuppressLint;
import android.util.Log;

public final class Logger
{
  @SuppressLint({"DefaultLocale"})
  public static void logDebug(String message)
  {
    if (MetokConfig.isTestMode())
      Log.d("Metok_Tag", String.format("< %s > %s", Thread.currentThread().getName(), message));
  }

  @SuppressLint({"DefaultLocale"})
  public static void logDebugException(String message, Exception e)
  {
    if (MetokConfig.isTestMode())
      Log.d("Metok_Tag", String.format("< %s > %s", Thread.currentThread().getName(), message), e);
  }

  @SuppressLint({"DefaultLocale"})
  public static void logError(String message)
  {
    Log.e("Metok_Tag", String.format("< %s > %s", Thread.currentThread().getName(), message));
  }

  @SuppressLint({"DefaultLocale"})
  public static void logErrorException(String message, Exception e)
  {
    Log.e("Metok_Tag", String.format("< %s > %s", Thread.currentThread().getName(), message), e);
  }

  @SuppressLint({"DefaultLocale"})
  public static void logWarning(String message)
  {
    Log.w("Metok_Tag", String.format("< %s > %s", Thread.currentThread().getName(), message));
  }

  @SuppressLint({"DefaultLocale"})
  public static void logInfo(String message)
  {
    // Info output needs either test mode or the configuration's isCLg flag.
    if ((MetokConfig.isTestMode()) || (MetokConfig.getInstance().isCLg()))
      Log.i("Metok_Tag", String.format("< %s > %s", Thread.currentThread().getName(), message));
  }
}
