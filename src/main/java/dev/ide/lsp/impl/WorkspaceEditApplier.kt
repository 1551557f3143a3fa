/*
 * Applies a server's WorkspaceEdit by mapping each server URI to a VirtualFile through the
 * configuration, then changing documents or the file system. IOExceptions become
 * WorkspaceEditException, which handleError shows to the user as an error notification.
 */
package dev.ide.lsp.impl

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.features.documentSynchronization.TextEdits
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.io.IOException

/**
 * The one failure type of apply: raised for a missing file or document, or wrapping an
 * IOException.
 */
class WorkspaceEditException(message: String) : Exception(message)

/**
 * Applies the edits a server asks for: text edits to documents, and files created, renamed and deleted, in the order
 * given. It runs in a write command; the first change that fails stops it ("abort", as the client capabilities say).
 */
object WorkspaceEditApplier {
    fun apply(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        try {
            val documentChanges = edit.documentChanges
            // The changes map is read only when documentChanges is absent, so an edit that carries
            // both uses documentChanges alone.
            if (documentChanges == null) {
                edit.changes.orEmpty().forEach { (uri, edits) -> applyTextEdits(configuration, uri, edits) }
                return
            }
            for (change in documentChanges) {
                // Left holds a text document edit, right a file operation.
                if (change.isLeft) {
                    applyTextEdits(configuration, change.left.textDocument.uri, change.left.edits)
                    continue
                }
                when (val operation = change.right) {
                    is CreateFile -> {
                        val existing = find(configuration, operation.uri)
                        if (existing == null) {
                            get(configuration, operation.uri.substringBeforeLast('/')).createChildData(this, fileName(operation.uri))
                        } else if (operation.options?.overwrite == true) {
                            FileDocumentManager.getInstance().getDocument(existing)!!.setText("")
                        }
                    }
                    is RenameFile -> {
                        val file = get(configuration, operation.oldUri)
                        val parent = get(configuration, operation.newUri.substringBeforeLast('/'))
                        // Moving and renaming are separate steps, each done only when needed, e.g.
                        // /a/x.txt to /b/y.txt first moves into /b, then renames to y.txt.
                        if (parent != file.parent) file.move(this, parent)
                        if (fileName(operation.newUri) != file.name) file.rename(this, fileName(operation.newUri))
                    }
                    is DeleteFile ->
                        if (operation.options?.ignoreIfNotExists == true) find(configuration, operation.uri)?.delete(this)
                        else get(configuration, operation.uri).delete(this)
                }
            }
        } catch (e: IOException) {
            // Changes applied before the failure stay applied; a WorkspaceEditException from a
            // missing file passes through without wrapping.
            throw WorkspaceEditException(e.message ?: e.toString())
        }
    }

    /** Tells the user that an edit could not be applied. */
    fun handleError(project: Project?, e: WorkspaceEditException) {
        // Shown in the group used for a server's showMessage notifications; a null project shows
        // it for the whole application.
        NotificationGroupManager.getInstance().getNotificationGroup(LanguageServerMessageGroupType.ShowMessage.groupId)
            .createNotification(LanguageServerMessageBundle.i18n("lsp.applyEdit.failed"), e.message.orEmpty(), NotificationType.ERROR)
            .notify(project)
    }

    private fun applyTextEdits(configuration: LanguageServerConfiguration<*>, uri: String, edits: List<TextEdit>) {
        // Throws when the file cannot be found or has no document.
        val document = FileDocumentManager.getInstance().getDocument(get(configuration, uri))
            ?: throw WorkspaceEditException("Cannot edit $uri")
        // Edit positions are read in the configuration's position encoding.
        TextEdits.applyTextEditsInWriteAction(document, configuration.positionEncoding, edits)
    }

    private fun find(configuration: LanguageServerConfiguration<*>, uri: String): VirtualFile? =
        configuration.findFile(configuration.uriFromServer(uri))

    private fun get(configuration: LanguageServerConfiguration<*>, uri: String): VirtualFile =
        find(configuration, uri) ?: throw WorkspaceEditException("No file $uri")

    private fun fileName(uri: String) = java.net.URI(uri).path.substringAfterLast('/')
}
