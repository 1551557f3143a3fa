package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.WorkspaceFolder

internal object WorkspaceFolderFactory {
    /** The folder as the server sees it, named after the folder; none for a file that is gone. */
    fun createWorkspaceFolder(file: VirtualFile, configuration: LanguageServerConfiguration<*>?): WorkspaceFolder? {
        // A file that is no longer valid yields no folder.
        if (!file.isValid) return null
        // Without a configuration the client URI built from protocol and path is used as it
        // stands.
        val uri = configuration?.uriFromClient(file)?.serverUri ?: DocumentUris.clientUriOf(file.fileSystem.protocol, file.path)
        return WorkspaceFolder(uri, file.name)
    }
}
