/*
 * Checked exception that carries only a message and no cause.
 */
package dev.ide.lsp.impl;

public final class LanguageServerException extends Exception {

  public LanguageServerException(String message) {
    super(message);
  }

}
