// Stand-in for the IntelliJ Platform virtual file system: files on disk with file:// urls, one instance per path.
// Creating, renaming, moving, deleting and changing files through it delivers VFS events to the async file
// listeners of plugin.xml and to the VFS_CHANGES topic.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.newvfs.events.*
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

abstract class VirtualFileSystem {
    abstract val protocol: String
}

class VirtualFile internal constructor(@Volatile internal var nioPath: Path) : UserDataHolderBase() {
    val name: String get() = nioPath.fileName?.toString() ?: ""
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val path: String get() = nioPath.toString().replace('\\', '/')
    val canonicalPath: String? get() = path
    val url: String get() = VirtualFileManager.constructUrl(LocalFileSystem.PROTOCOL, path)
    val fileSystem: VirtualFileSystem get() = LocalFileSystem.getInstance()
    /**
     * This follows the disk at once: a file removed outside these calls turns invalid immediately,
     * where IntelliJ keeps it valid until a VFS refresh records the deletion.
     */
    val isValid: Boolean get() = Files.exists(nioPath)
    val isDirectory: Boolean get() = Files.isDirectory(nioPath)
    val isInLocalFileSystem: Boolean get() = true
    val parent: VirtualFile? get() = nioPath.parent?.let { LocalFileSystem.getInstance().fileFor(it) }
    val children: Array<VirtualFile>
        get() = if (!isDirectory) emptyArray() else Files.list(nioPath).use { s ->
            s.sorted().map { LocalFileSystem.getInstance().fileFor(it) }.toList().toTypedArray()
        }
    val length: Long get() = if (isValid) Files.size(nioPath) else 0
    var charset = Charsets.UTF_8

    fun findChild(name: String): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(nioPath.resolve(name))
    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    fun createChildData(requestor: Any?, name: String): VirtualFile = LocalFileSystem.getInstance().create(this, name, false)
    fun createChildDirectory(requestor: Any?, name: String): VirtualFile = LocalFileSystem.getInstance().create(this, name, true)
    fun rename(requestor: Any?, newName: String) = LocalFileSystem.getInstance().rename(this, newName)
    fun move(requestor: Any?, newParent: VirtualFile) = LocalFileSystem.getInstance().move(this, newParent)
    fun delete(requestor: Any?) = LocalFileSystem.getInstance().delete(this)
    /**
     * This does nothing here, unlike IntelliJ, which rereads the disk and fires VFS events;
     * changes made outside LocalFileSystem reach no listener.
     */
    fun refresh(asynchronous: Boolean, recursive: Boolean) {}

    override fun toString() = "file://$path"

    companion object {
        const val PROP_NAME = "name"
    }
}

object VfsUtilCore {
    @JvmStatic
    fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
        file.nioPath.startsWith(ancestor.nioPath) && !(strict && file.nioPath == ancestor.nioPath)

    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? =
        if (isAncestor(ancestor, file, false)) ancestor.nioPath.relativize(file.nioPath).toString() else null
}

class LocalFileSystem : VirtualFileSystem() {
    override val protocol = PROTOCOL
    private val files = ConcurrentHashMap<Path, VirtualFile>()

    internal fun fileFor(path: Path): VirtualFile {
        val normal = path.toAbsolutePath().normalize()
        return files.computeIfAbsent(normal) { VirtualFile(it) }
    }

    fun findFileByNioFile(path: Path): VirtualFile? = if (Files.exists(path)) fileFor(path) else null
    fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))
    /**
     * This looks at the disk directly, the same as findFileByPath; unlike IntelliJ, no refresh
     * runs and no VFS event is fired.
     */
    fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

    internal fun write(file: VirtualFile, content: ByteArray, fromSave: Boolean = false) = VfsEvents.fire(listOf(VFileContentChangeEvent(file, fromSave))) {
        Files.write(file.nioPath, content)
    }

    internal fun create(parent: VirtualFile, name: String, directory: Boolean): VirtualFile {
        VfsEvents.fire(listOf(VFileCreateEvent(parent, name, directory))) {
            val path = parent.nioPath.resolve(name)
            if (directory) Files.createDirectories(path) else Files.createFile(path)
        }
        return fileFor(parent.nioPath.resolve(name))
    }

    internal fun rename(file: VirtualFile, newName: String) =
        VfsEvents.fire(listOf(VFilePropertyChangeEvent(file, VirtualFile.PROP_NAME, file.name, newName))) {
            relocate(file, file.nioPath.resolveSibling(newName))
        }

    internal fun move(file: VirtualFile, newParent: VirtualFile) =
        VfsEvents.fire(listOf(VFileMoveEvent(file, file.parent!!, newParent))) {
            relocate(file, newParent.nioPath.resolve(file.name))
        }

    internal fun delete(file: VirtualFile) = VfsEvents.fire(listOf(VFileDeleteEvent(file))) {
        file.nioPath.toFile().deleteRecursively()
        files.remove(file.nioPath)
    }

    private fun relocate(file: VirtualFile, target: Path) {
        val old = file.nioPath
        Files.move(old, target)
        for ((path, f) in files.entries.toList()) {
            if (path.startsWith(old)) {
                files.remove(path)
                f.nioPath = target.resolve(old.relativize(path)).normalize()
                files[f.nioPath] = f
            }
        }
    }

    companion object {
        const val PROTOCOL = "file"
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance() = instance
    }
}

class VirtualFileManager {
    fun findFileByUrl(url: String): VirtualFile? {
        if (!url.startsWith("file://")) return null
        // Here the path is URL-decoded, so '+' and '%' sequences in it change, while IntelliJ
        // takes the text after the protocol as the path unchanged.
        val path = java.net.URLDecoder.decode(url.removePrefix("file://"), Charsets.UTF_8)
        return LocalFileSystem.getInstance().findFileByPath(path)
    }

    companion object {
        @JvmField
        val VFS_CHANGES = com.intellij.util.messages.Topic.create("VFS changes", com.intellij.openapi.vfs.newvfs.BulkFileListener::class.java)
        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun constructUrl(protocol: String, path: String) = "$protocol://$path"
    }
}

fun VirtualFile.findPsiFile(project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? =
    com.intellij.psi.PsiManager.getInstance(project).findFile(this)

fun VirtualFile.findDocument(): com.intellij.openapi.editor.Document? =
    com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(this)
