package dev.j_a.ide.lsp.api.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction

/** A language server's action as the IDE offers it: an intention, or the quick fix of a diagnostic. */
interface LanguageServerActionAdapter : IntentionAction
