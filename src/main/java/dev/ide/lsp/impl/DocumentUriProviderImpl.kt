/*
 * Converts document URIs between the language server's form and the IDE's form, using the
 * descriptor's URI mapping support and workspace folders. Each method asks the mapping for a
 * translated string and compares it with the input: equal strings give an unmapped URI, and
 * differing ones give a mapped URI holding both sides.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUriProvider
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.api.uri.LanguageServerVirtualFile
import dev.j_a.ide.lsp.api.uri.MappedDocumentUri
import dev.j_a.ide.lsp.api.uri.UnmappedDocumentUri

internal class DocumentUriProviderImpl(
    val descriptor: LanguageServerDescriptor<*>,
) : DocumentUriProvider {

    override fun uriFromServer(serverUri: String): DocumentUri {
        // An unchanged URI means no mapping applied to it.
        val matched =
            descriptor.uriMappingSupport
                .fromServerUri(serverUri, descriptor.workspaceFolders)
        return if (matched == serverUri) {
            UnmappedDocumentUri(serverUri)
        } else {
            // Here the server URI is the input and the client URI is the mapped result; the
            // client-side methods below swap these roles.
            MappedDocumentUri(serverUri = serverUri, clientUri = matched)
        }
    }

    override fun uriFromClient(file: VirtualFile): DocumentUri {
        // Files created for the language server already carry their URI.
        if (file is LanguageServerVirtualFile) {
            return file.lspUri
        }
        val filesystem = file.fileSystem.protocol
        // Uses the plain path when canonicalPath is null.
        val path = file.canonicalPath ?: file.path
        val clientUri = DocumentUris.clientUriOf(filesystem, path)
        val matched =
            descriptor.uriMappingSupport
                .toServerUri(clientUri, descriptor.workspaceFolders)
        return if (clientUri == matched) {
            UnmappedDocumentUri(matched)
        } else {
            MappedDocumentUri(serverUri = matched, clientUri = clientUri)
        }
    }

    override fun uriFromClientPath(clientPath: String): DocumentUri {
        // Unlike uriFromClient, this builds a file URI from the path alone, with no filesystem
        // protocol taken from a VirtualFile.
        val clientUri = DocumentUris.clientFileUriOf(clientPath)
        val matched =
            descriptor.uriMappingSupport
                .toServerUri(clientUri, descriptor.workspaceFolders)
        return if (clientUri == matched) {
            UnmappedDocumentUri(matched)
        } else {
            MappedDocumentUri(serverUri = matched, clientUri = clientUri)
        }
    }
}
