/*
 * Sends the language-server "will save" notification just before the IDE writes a modified
 * document to disk. For each save, beforeDocumentSaving resolves the document's file and picks the
 * server configurations that accept will-save and text sync for it. For each one it sends didOpen
 * first, then willSave with a manual save reason.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.files.LanguageServerFilesService
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris

import org.eclipse.lsp4j.TextDocumentSaveReason
import org.eclipse.lsp4j.WillSaveTextDocumentParams

class WillSaveDocumentListener(val project: Project) : FileDocumentManagerListener {
    override fun beforeDocumentSaving(document: Document) {
        // Documents without pending changes are skipped, so servers are only told about saves that
        // alter the file.
        if(!FileDocumentManager.getInstance().isDocumentUnsaved(document)) return
        // A document with no backing file has no URI to report, so nothing is sent.
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        for (configuration in LanguageServerManager.getInstance(project).findServerConfigurations {
            isWillSaveSupported(file, it)
        }) {
            if (!TextSync.isSupported(file, configuration)) continue
            // make sure the server knows about the file before it is saved
            LanguageServerFilesService.getInstance(configuration.project).sendDidOpen(file, configuration)
            // send "will save" notification
            val params = WillSaveTextDocumentParams(
                DocumentUris.asIdentifier(configuration.uriFromClient(file)),
                TextDocumentSaveReason.Manual
            )
            configuration.sendRequest { it.textDocumentService.willSave(params) }
        }
    }

    /**
     * Both the server capability and the client feature flag must allow will-save.
     */
    private fun isWillSaveSupported(file: VirtualFile, configuration: LanguageServerConfiguration<*>) =
        configuration.isSupported(
            file,
            ServerFeatures.TextSync.willSaveDocument,
            ClientFeatures.TextSync.willSaveDocument
        )
}
