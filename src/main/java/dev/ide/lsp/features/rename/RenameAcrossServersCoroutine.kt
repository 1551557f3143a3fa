/*
 * Tries one rename at a document offset against several language servers in turn, converting the
 * offset and file into each server's own position and URI.
 */
package dev.ide.lsp.features.rename

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.Position

/** Asks each server in turn to rename the symbol at [offset], stopping at the first one that succeeds. */
suspend fun LanguageServerChoosingRenamer.renameAcrossServers(
    configurations: Collection<LanguageServerConfiguration<*>>,
    file: VirtualFile,
    newName: String,
    document: Document,
    offset: Int,
) {
    // The collection's order sets priority. An empty collection renames nothing and returns
    // normally.
    for (configuration in configurations) {
        try {
            // Converted per configuration because each may use its own position encoding. This
            // runs inside a read action because it reads the document.
            val position = readAction { configuration.positionEncoding.offsetToPosition(document, offset) }
            val identifier = DocumentUris.asIdentifier(configuration.uriFromClient(file))
            // A false result moves on to the next server.
            if (performLanguageServerRename(configuration, identifier, position, newName)) {
                return
            }
        } catch (e: IllegalStateException) {
            throw e
        }
    }
}
