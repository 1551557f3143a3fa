// Stand-in for the IntelliJ Platform tool window tabs (contents).
package com.intellij.ui.content

import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class Content(val component: JComponent?, var displayName: String) : UserDataHolderBase()

class ContentManager {
    private val list = CopyOnWriteArrayList<Content>()
    val contents: Array<Content> get() = list.toTypedArray()
    val factory: ContentFactory get() = ContentFactory.getInstance()
    var selectedContent: Content? = null
        private set

    fun addContent(content: Content) { list.add(content) }
    /**
     * The dispose flag is ignored here, whereas the platform disposes the removed content when it
     * is true.
     */
    fun removeContent(content: Content, dispose: Boolean): Boolean = list.remove(content)
    fun setSelectedContent(content: Content) { selectedContent = content }
}

class ContentFactory {
    fun createContent(component: JComponent?, displayName: String, isLockable: Boolean) = Content(component, displayName)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
