package dev.j_a.ide.lsp.features.documentColor

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.descriptor.customization.ClientDocumentColorSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.TextEdit

/**
 * Each 0..255 channel is divided by 255: Color(255, 128, 0, 255) gives (1.0, 0.502, 0.0, 1.0).
 */
internal fun java.awt.Color.toLspColor() = org.eclipse.lsp4j.Color(red / 255.0, green / 255.0, blue / 255.0, alpha / 255.0)

/**
 * The float constructor throws IllegalArgumentException for a component outside 0..1. (1.0, 0.502,
 * 0.0, 1.0) gives back 255, 128, 0, 255.
 */
internal fun org.eclipse.lsp4j.Color.asJavaColor() = java.awt.Color(red.toFloat(), green.toFloat(), blue.toFloat(), alpha.toFloat())

/** The colour as `#rrggbb`, or `#rrggbbaa` when it is translucent and [support] shows alpha. */
internal fun java.awt.Color.asHex(support: ClientDocumentColorSupport): String =
    "#%02x%02x%02x".format(red, green, blue) + if (support.showAlpha && alpha < 255) "%02x".format(alpha) else ""

/**
 * Replaces the range of the edit that [edit] gives with its text, in a command on the EDT, or tells [onError] that
 * the server gave none. The edit's positions are read as UTF-16 line and column.
 */
internal suspend fun Document.applyEdits(support: ClientDocumentColorSupport, edit: () -> TextEdit?, onError: (String) -> Unit) =
    withContext(Dispatchers.EDT) {
        // The edit is fetched on the EDT; a null edit reports the error and leaves the document
        // unchanged.
        val textEdit = edit() ?: return@withContext onError(LanguageServerMessageBundle.i18n("document.color.no.presentation"))
        WriteCommandAction.runWriteCommandAction(null) {
            // The range is converted inside the write action, so it is measured against the
            // document as it is at that moment.
            val range = PositionEncoding.UTF16.rangeToTextRange(this@applyEdits, textEdit.range)
            replaceString(range.startOffset, range.endOffset, textEdit.newText)
        }
    }

/**
 * The notification has no project, and it is always a warning in the ShowMessage group.
 */
internal fun showToast(message: String) =
    NotificationGroupManager.getInstance().getNotificationGroup(LanguageServerMessageGroupType.ShowMessage.groupId)
        .createNotification(message, NotificationType.WARNING).notify(null)
