package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

/** Coroutine that applies the registered file watchers of [options] to the server. */
internal fun registerWatchedFiles(
    applier: DidChangeWatchedFilesApplier,
    configuration: LanguageServerConfiguration<*>,
    options: DidChangeWatchedFilesRegistrationOptions,
): suspend CoroutineScope.() -> Unit = {
    applier.apply(configuration, configuration.server, options.watchers)
}
