package dev.ide.lsp.features.references.usage

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/** Finds the references of the name at a place of a document (`textDocument/references`). */
object LanguageServerReferencesSearch {
    /** Hands each reference the servers of [file] know to [processor] until it returns false. */
    suspend fun processReferences(
        project: Project,
        file: VirtualFile,
        offset: Int,
        includeDeclaration: Boolean,
        processor: suspend (LanguageServerConfiguration<*>, PsiFile, TextRange) -> Boolean,
    ): Boolean = LanguageServerManager.getInstance(project)
        .findServerConfigurations { it.isSupported(file, ServerFeatures.TextDocument.references, ClientFeatures.TextDocument.references) }
        .all { processReferences(it, it.uriFromClient(file), offset, includeDeclaration, processor) }

    /**
     * Hands each reference [configuration] knows to [processor] until it returns false. Without [includeDeclaration],
     * the server leaves out the symbol's declarations and definitions. A server's error ends its part of the search.
     */
    suspend fun processReferences(
        configuration: LanguageServerConfiguration<*>,
        documentUri: DocumentUri,
        offset: Int,
        includeDeclaration: Boolean,
        processor: suspend (LanguageServerConfiguration<*>, PsiFile, TextRange) -> Boolean,
    ): Boolean {
        // A file the client cannot find, or one without a document, gives no references; true lets
        // the other servers' searches go on.
        val document = configuration.findFile(documentUri)?.findDocument() ?: return true
        // The offset becomes a position in the server's encoding; the document is read under a
        // read action.
        val position = readAction { configuration.positionEncoding.offsetToPosition(document, offset) }
        // A server error is logged at debug level and taken as no result, so only this server's
        // part ends.
        val locations = try {
            ReferenceLocationsRequest(configuration, documentUri, position, includeDeclaration)()
        } catch (e: ResponseErrorException) {
            configuration.logger.debug(e)
            null
        } ?: return true
        for (location in locations) {
            val uri = configuration.uriFromServer(location.uri)
            // Locations in files the client cannot find, or that have no PSI file, are skipped.
            val file = readAction { configuration.findFile(uri)?.findPsiFile(configuration.project) } ?: continue
            val range = readAction { configuration.positionEncoding.rangeToTextRange(file.fileDocument, location.range) }
            // False stops this server's loop and, through `all` in the overload above, keeps the
            // remaining servers from being asked.
            if (!processor(configuration, file, range)) return false
        }
        return true
    }
}
