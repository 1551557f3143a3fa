package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/**
 * The URI of a document as the language server sees it ([serverUri]) and as the IDE sees it ([clientUri], a VFS url).
 */
interface DocumentUri {
    val serverUri: String
    val clientUri: String
}

/** A URI that is the same for the server and the IDE. */
data class UnmappedDocumentUri(val uri: String) : DocumentUri {
    /**
     * Both sides return the same string, so no translation happens in either direction.
     */
    override val serverUri: String get() = uri
    override val clientUri: String get() = uri
}

/** A URI that the descriptor's URI mapping translates between the server and the IDE. */
data class MappedDocumentUri(override val serverUri: String, override val clientUri: String) : DocumentUri

/** Maps files and URIs between the IDE and a language server. */
interface DocumentUriProvider {
    fun uriFromServer(serverUri: String): DocumentUri
    fun uriFromClient(file: VirtualFile): DocumentUri
    fun uriFromClientPath(clientPath: String): DocumentUri
}

/** A file created for a language server, which already carries its URI. */
interface LanguageServerVirtualFile {
    val lspUri: DocumentUri
}

/**
 * Helpers that build identifiers and IDE URLs from DocumentUri values and paths.
 */
object DocumentUris {
    fun asIdentifier(uri: DocumentUri): TextDocumentIdentifier = TextDocumentIdentifier(uri.serverUri)

    fun clientUriOf(protocol: String, path: String): String =
        "$protocol://" + (if (path.startsWith("/")) path else "/$path")

    fun clientFileUriOf(path: String): String = clientUriOf("file", path.replace('\\', '/'))

    fun lspVersionOf(document: Document): Int = document.modificationStamp.toInt()

    /**
     * Keeps only the URI; the version is dropped.
     */
    fun withoutVersion(id: VersionedTextDocumentIdentifier): TextDocumentIdentifier = TextDocumentIdentifier(id.uri)
}

/** The version the server knows the document by: it grows by one with every change. */
fun lspVersionOf(document: Document): Int = DocumentUris.lspVersionOf(document)

/**
 * The version is read from the document at the time of the call.
 */
fun DocumentUri.asVersionedIdentifier(document: Document): VersionedTextDocumentIdentifier =
    VersionedTextDocumentIdentifier(serverUri, lspVersionOf(document))

/** A URI taken apart; [filePath] is the file system path of a `file:` URI. */
class ParsedUri(private val uri: java.net.URI) {
    // Only a `file:` URI has a path; any other scheme gives null.
    fun filePath(): String? = if (uri.scheme == "file") java.nio.file.Path.of(uri).toString() else null
}

object UriParsing {
    /** The parsed URI, or null when it is malformed. */
    fun parse(uri: String): ParsedUri? = runCatching { ParsedUri(java.net.URI(uri)) }.getOrNull()
}
