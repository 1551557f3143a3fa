// Stand-in for the IntelliJ Platform file editors and file documents: one document per file, loaded from disk and
// saved back with before/after events; editors opened and closed per project, published on its message bus.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface FileDocumentManagerListener {
    fun beforeDocumentSaving(document: Document) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("Document save", FileDocumentManagerListener::class.java)
    }
}

class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()
    private val savedStamps = ConcurrentHashMap<Document, Long>()

    fun getDocument(file: VirtualFile): Document? {
        if (file.isDirectory || !file.isValid) return documents[file]
        return documents.computeIfAbsent(file) {
            // Only "\r\n" becomes "\n" here, and the separator is not remembered, so saving writes
            // "\n"; IntelliJ also converts a lone '\r' and saves with the file's detected
            // separator.
            DocumentImpl(String(file.contentsToByteArray(), file.charset).replace("\r\n", "\n")).also { savedStamps[it] = 0 }
        }
    }

    fun getCachedDocument(file: VirtualFile): Document? = documents[file]
    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key
    fun isDocumentUnsaved(document: Document) = savedStamps[document] != document.modificationStamp
    val unsavedDocuments: Array<Document> get() = documents.values.filter { isDocumentUnsaved(it) }.toTypedArray()

    fun saveDocument(document: Document) {
        if (!isDocumentUnsaved(document)) return
        val file = getFile(document) ?: return
        ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document)
        com.intellij.openapi.vfs.LocalFileSystem.getInstance().write(file, document.text.toByteArray(file.charset), fromSave = true)
        savedStamps[document] = document.modificationStamp
    }

    fun saveAllDocuments() = unsavedDocuments.forEach { saveDocument(it) }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface FileEditor {
    val file: VirtualFile
}

class TextEditor(val editor: Editor) : FileEditor {
    override val file: VirtualFile get() = editor.virtualFile!!
}

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic.create("file editor events", FileEditorManagerListener::class.java)
    }
}

@Service(Service.Level.PROJECT)
class FileEditorManager(val project: Project) {
    private val editors = CopyOnWriteArrayList<TextEditor>()

    val openFiles: Array<VirtualFile> get() = editors.map { it.file }.distinct().toTypedArray()
    /**
     * This is the editor last opened or navigated to, since no tab selection or focus is tracked
     * here.
     */
    val selectedTextEditor: Editor? get() = editors.lastOrNull()?.editor

    fun isFileOpen(file: VirtualFile) = editors.any { it.file == file }
    fun getEditors(file: VirtualFile): Array<FileEditor> = editors.filter { it.file == file }.toTypedArray()

    fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
        openTextEditor(OpenFileDescriptor(project, file), focusEditor)
        return getEditors(file)
    }

    /** Opens an editor on the descriptor's file, or selects the existing one, and moves its caret. */
    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        // focusEditor is ignored, and no editor here takes focus, unlike IntelliJ, which focuses
        // the editor when asked.
        val existing = editors.firstOrNull { it.file == descriptor.file }
        val editor = existing ?: TextEditor(EditorImpl(project, descriptor.file, FileDocumentManager.getInstance().getDocument(descriptor.file) ?: return null))
        editors.remove(editor)
        editors.add(editor)
        if (descriptor.offset >= 0) editor.editor.caretModel.moveToOffset(descriptor.offset)
        if (existing == null) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, descriptor.file)
        return editor.editor
    }

    fun closeFile(file: VirtualFile) {
        val removed = editors.filter { it.file == file }
        if (removed.isEmpty()) return
        editors.removeAll(removed.toSet())
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)!!
    }
}

open class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int = -1) {
    constructor(project: Project, file: VirtualFile, line: Int, column: Int) :
        this(project, file, FileDocumentManager.getInstance().getDocument(file)!!.let { minOf(it.getLineStartOffset(line) + column, it.getLineEndOffset(line)) })

    open fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
    }
}
