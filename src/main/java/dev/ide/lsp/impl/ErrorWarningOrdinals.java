package dev.ide.lsp.impl;

import org.eclipse.lsp4j.MessageType;

/**
 * Ordinal lookup table for switching over the error and warning {@link MessageType}s.
 */
public final class ErrorWarningOrdinals {

  public static final int[] ordinals = new int[MessageType.values().length];

  static {
    try {
      ordinals[MessageType.Error.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      ordinals[MessageType.Warning.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
    }
  }
}
