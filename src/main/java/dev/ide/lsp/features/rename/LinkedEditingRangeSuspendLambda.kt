package dev.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.services.LanguageServer

// Server request that fetches the linked editing ranges for the given parameters.
internal fun requestLinkedEditingRanges(params: LinkedEditingRangeParams): suspend (SuspendingLanguageServer<out LanguageServer>) -> LinkedEditingRanges? =
    { server -> server.textDocumentService.linkedEditingRange(params) }
