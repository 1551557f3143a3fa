// Stand-in for the IntelliJ Platform notifications: a notification prints its group, type, title and text.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) {
        // Prints to standard output instead of showing a balloon in the IDE, and the project is
        // ignored.
        println("[notification $groupId $type] $title: $content")
    }
}

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
    fun createNotification(content: String, type: NotificationType) = Notification(displayId, "", content, type)
}

class NotificationGroupManager {
    fun getNotificationGroup(groupId: String) = NotificationGroup(groupId)

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
