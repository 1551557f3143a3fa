/*
 * Routes a server message by display type: the notification path turns the LSP message type into a
 * notification severity, while every other display type opens a dialog with the caller-supplied
 * icon.
 */
package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import javax.swing.Icon

/**
 * Shows a message sent by the language server, either as a notification of the
 * [ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.ShowMessage] group
 * or, for any other display type, as a modal dialog.
 */
internal fun showMessageLambda(
    project: Project,
    params: MessageParams,
    displayType: ClientWindowUserInterfaceSupport.MessageDisplayType,
    support: ClientWindowUserInterfaceSupport,
    title: String,
    iconProvider: (MessageType) -> Icon,
) {
    val icon = iconProvider(params.type)
    if (displayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Notification) {
        // Only Error and Warning get their own severity; any other message type, such as Info or
        // Log, falls back to INFORMATION.
        val severity = when (params.type) {
            MessageType.Error -> NotificationType.ERROR
            MessageType.Warning -> NotificationType.WARNING
            else -> NotificationType.INFORMATION
        }
        support
            .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.ShowMessage)
            .createNotification(title, params.message, severity)
            .notify(project)
    } else {
        // The dialog is modal, so this call blocks until the user closes it; only this branch uses
        // the icon.
        Messages.showMessageDialog(project, params.message, title, icon)
    }
}
