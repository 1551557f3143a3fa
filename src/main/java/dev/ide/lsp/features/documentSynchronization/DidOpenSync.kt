package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.services.LanguageServer

/** Syncs a file's document with a language server. */
internal class DidOpenSync(
    private val configuration: LanguageServerConfiguration<*>,
    private val file: VirtualFile,
) {

    /** Hands the file to [TextSync] for the given server. */
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        TextSync.syncDocument(server, configuration, file)
    }
}
