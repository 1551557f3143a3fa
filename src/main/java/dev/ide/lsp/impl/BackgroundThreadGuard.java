package dev.ide.lsp.impl;

import com.intellij.util.ApplicationKt;
import com.intellij.util.concurrency.ThreadingAssertions;

/**
 * Checks whether the current thread is a background thread just as the IntelliJ platform does, but skips the check
 * when running in unit test mode.
 */
public final class BackgroundThreadGuard {

  public static final BackgroundThreadGuard INSTANCE = new BackgroundThreadGuard();

  private BackgroundThreadGuard() {
  }

  /**
   * Asserts that the current thread is a background thread, but only when not running in unit test mode.
   */
  @SuppressWarnings("UnstableApiUsage")
  public static void assertBackground() {
    if (!ApplicationKt.getApplication().isUnitTestMode()) {
      ThreadingAssertions.assertBackgroundThread();
    }
  }

}
