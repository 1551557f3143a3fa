/*
 * Holds one shared platform Logger for the package, created once at class load.
 */
package dev.ide.lsp.impl;

import com.intellij.openapi.diagnostic.Logger;

public final class LoggerHolder {

  private static final Logger LOG =
      Logger.getInstance("".intern());

  public static Logger getLogger() {
    return LOG;
  }

}
