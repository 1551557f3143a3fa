package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.files.LanguageServerFilesService

/**
 * Listens to editors being opened and closed and sends the matching LSP events.
 */
internal class LanguageServerEditorListener(
  private val configuration: LanguageServerConfiguration<*>,
) : FileEditorManagerListener {
  override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
    assert(source.project == configuration.project)

    LanguageServerFilesService.getInstance(source.project).sendDidOpen(file, configuration)
  }

  override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
    // Only report the document as closed once it is no longer open in any editor
    if (source.isFileOpen(file)) return

    LanguageServerFilesService.getInstance(source.project).sendDidClose(file, configuration)
  }
}
