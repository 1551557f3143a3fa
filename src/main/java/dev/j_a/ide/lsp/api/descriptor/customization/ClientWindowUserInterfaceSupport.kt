package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.showMessageLambda
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import javax.swing.Icon

/** The parts of the client a plugin may change for its server. */
open class LanguageServerClientCustomization {
    open val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val languageSyntaxSupport: ClientLanguageSyntaxSupport = ClientLanguageSyntaxSupport()
}

/** How the messages of a server are shown. */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Suppressed, Notification, Dialog }

    enum class LanguageServerMessageGroupType(val groupId: String) {
        ShowMessage("Language Server Messages"), RenameError("Language Server Rename Errors")
    }

    /** Log and debug messages are not shown, the others as notifications. */
    open fun getMessageType(params: MessageParams): MessageDisplayType = when (params.type) {
        MessageType.Log, null -> MessageDisplayType.Suppressed
        else -> MessageDisplayType.Notification
    }

    open fun showMessage(
        project: Project,
        params: MessageParams,
        displayType: MessageDisplayType,
        title: String,
        iconProvider: (MessageType) -> Icon,
    ) = showMessageLambda(project, params, displayType, this, title, iconProvider)

    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup =
        NotificationGroupManager.getInstance().getNotificationGroup(type.groupId)
}
