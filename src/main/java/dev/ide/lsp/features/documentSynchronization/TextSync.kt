package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.asVersionedIdentifier
import dev.j_a.ide.lsp.api.uri.lspVersionOf
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap

/** Keeps the text of the documents a server has open the same as in the IDE. */
object TextSync {
    /** The version of each document last sent to a server, by server URI. */
    private val sentVersions = Key.create<ConcurrentHashMap<String, Int>>("lsp.sentVersions")

    /**
     * One map per configuration, made on first use; concurrent callers all get the map that was
     * stored first.
     */
    private fun sentVersions(configuration: LanguageServerConfiguration<*>) =
        configuration.putUserDataIfAbsent(sentVersions, ConcurrentHashMap())

    /** Opens the file's document on the server, or sends its whole text when it is open there already. */
    suspend fun syncDocument(server: SuspendingLanguageServer<out LanguageServer>, configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
        // A file without a document is not synchronized.
        val document = readAction { FileDocumentManager.getInstance().getDocument(file) } ?: return
        val uri = configuration.uriFromClient(file)
        // Text and version are read in one read action, so the version always belongs to the text
        // sent.
        val (text, version) = readAction { document.text to lspVersionOf(document) }
        // manage returns true when the document was not open yet; otherwise the whole text
        // replaces what the server has.
        if (configuration.client.manage(file)) {
            // The version is recorded before the send, so isOutdated compares against what the
            // server is about to get.
            sentVersions(configuration)[uri.serverUri] = version
            server.textDocumentService.didOpen(
                DidOpenTextDocumentParams(TextDocumentItem(uri.serverUri, configuration.descriptor.getLanguageId(file), version, text))
            )
        } else {
            sendDidChange(configuration, uri.asVersionedIdentifier(document), listOf(TextDocumentContentChangeEvent(text)))
        }
    }

    /** Whether the file's documents are synchronized with the server at all. */
    fun isSupported(file: VirtualFile, configuration: LanguageServerConfiguration<*>): Boolean =
        !file.isDirectory && file.isInLocalFileSystem && configuration.descriptor.isSupported(file)

    /**
     * Whether the server currently has the document at this URI open.
     */
    fun isManaged(configuration: LanguageServerConfiguration<*>, uri: DocumentUri): Boolean = configuration.client.isManaged(uri)

    fun sendDidChange(
        configuration: LanguageServerConfiguration<*>,
        versionedIdentifier: VersionedTextDocumentIdentifier,
        contentChanges: List<TextDocumentContentChangeEvent>,
    ) {
        // Changes to documents the server does not have open are dropped, and their version is not
        // recorded.
        if (!isManaged(configuration, configuration.uriFromServer(versionedIdentifier.uri))) return
        sentVersions(configuration)[versionedIdentifier.uri] = versionedIdentifier.version
        configuration.sendRequest { sendDidChange(versionedIdentifier, contentChanges)(it) }
    }

    /** Whether the server has the document open, but not its latest version. */
    fun isOutdated(configuration: LanguageServerConfiguration<*>, file: VirtualFile): Boolean {
        val uri = configuration.uriFromClient(file)
        val document = FileDocumentManager.getInstance().getCachedDocument(file) ?: return false
        // A document that is not open on the server, or has no loaded document, is never outdated.
        return isManaged(configuration, uri) && sentVersions(configuration)[uri.serverUri] != lspVersionOf(document)
    }
}
