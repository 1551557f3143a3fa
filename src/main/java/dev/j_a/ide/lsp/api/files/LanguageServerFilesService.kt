package dev.j_a.ide.lsp.api.files

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.features.documentSynchronization.DidOpenSync
import dev.ide.lsp.features.documentSynchronization.TextSync
import dev.ide.lsp.features.documentSynchronization.sendDidClose
import dev.j_a.ide.lsp.api.LanguageServerConfiguration

/** Opens and closes the project's documents on its servers. */
@Service(Service.Level.PROJECT)
class LanguageServerFilesService(private val project: Project) {
    /** Opens the file's document on the server, once, if the server serves the file. */
    fun sendDidOpen(file: VirtualFile, configuration: LanguageServerConfiguration<*>) {
        // This skips servers that do not sync the file and documents already open there, so a
        // server opens a document at most once.
        if (!TextSync.isSupported(file, configuration) || TextSync.isManaged(configuration, configuration.uriFromClient(file))) return
        configuration.sendRequest { DidOpenSync(configuration, file)(it) }
    }

    /** Closes the file's document on the server if it was open there. */
    fun sendDidClose(file: VirtualFile, configuration: LanguageServerConfiguration<*>) {
        val uri = configuration.uriFromClient(file)
        if (!TextSync.isManaged(configuration, uri)) return
        // The uri is unmanaged before didClose is queued, so a later sendDidOpen for it is no
        // longer skipped as already open.
        configuration.client.unmanage(uri)
        configuration.sendRequest { sendDidClose(uri)(it) }
    }

    companion object {
        fun getInstance(project: Project): LanguageServerFilesService = project.getService(LanguageServerFilesService::class.java)!!
    }
}
