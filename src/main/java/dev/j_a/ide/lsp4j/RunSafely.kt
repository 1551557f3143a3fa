package dev.j_a.ide.lsp4j

/** The category under which failures of cleanup work are logged. */
object RunSafely
