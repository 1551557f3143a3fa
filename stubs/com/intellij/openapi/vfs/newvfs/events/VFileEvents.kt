// Stand-in for the IntelliJ Platform VFS events and their delivery: async file listeners from plugin.xml are asked
// before a change and told after it, then the VFS_CHANGES topic hears of it.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

/**
 * Each event here reports the local file system, whereas the platform's events report their own
 * file's system.
 */
abstract class VFileEvent(val requestor: Any? = null) {
    abstract val file: VirtualFile?
    abstract val path: String
    val fileSystem: com.intellij.openapi.vfs.VirtualFileSystem get() = com.intellij.openapi.vfs.LocalFileSystem.getInstance()
    open val isFromSave: Boolean get() = false
}

class VFileCreateEvent(val parent: VirtualFile, val childName: String, val isDirectory: Boolean) : VFileEvent() {
    override val file: VirtualFile? get() = parent.findChild(childName)
    override val path: String = parent.path + "/" + childName
}

class VFileDeleteEvent(override val file: VirtualFile) : VFileEvent() {
    override val path: String = file.path
}

class VFileContentChangeEvent(override val file: VirtualFile, override val isFromSave: Boolean = false) : VFileEvent() {
    override val path: String = file.path
}

class VFileMoveEvent(override val file: VirtualFile, val oldParent: VirtualFile, val newParent: VirtualFile) : VFileEvent() {
    val oldPath: String = oldParent.path + "/" + file.name
    val newPath: String = newParent.path + "/" + file.name
    override val path: String = oldPath
}

class VFilePropertyChangeEvent(override val file: VirtualFile, val propertyName: String, oldValue: Any?, val newValue: Any?) : VFileEvent() {
    val oldPath: String = file.path
    /**
     * For a property other than the name, the platform's newPath is the old path, but this stub
     * appends newValue anyway.
     */
    val newPath: String = file.parent!!.path + "/" + newValue
    override val path: String = oldPath
    val isRename: Boolean get() = propertyName == VirtualFile.PROP_NAME
}

object VfsEvents {
    private val asyncListeners = ExtensionPointName<AsyncFileListener>("com.intellij.vfs.asyncListener")

    fun <T> fire(events: List<VFileEvent>, operation: () -> T): T {
        val appliers = asyncListeners.extensionList.mapNotNull { it.prepareChange(events) }
        val bus = ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
        appliers.forEach { it.beforeVfsChange() }
        bus.before(events)
        val result = operation()
        appliers.forEach { it.afterVfsChange() }
        bus.after(events)
        return result
    }
}
