/*
 * Returns a suspending lambda that reports the captured file events to a server's workspace
 * service.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Each run wraps the same event list in new params.
 */
internal fun sendDidChangeWatchedFiles(
    events: List<FileEvent>,
): suspend (SuspendingLanguageServer<out LanguageServer>) -> Unit = {
    it.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(events))
}
