// Stand-in for the IntelliJ Platform documents: text with line bookkeeping that tells its listeners and the
// global multicaster of every change; each change raises the modification stamp by one.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

interface Document : UserDataHolder {
    val text: String
    val charsSequence: CharSequence
    val textLength: Int
    val lineCount: Int
    val modificationStamp: Long
    fun getText(range: TextRange): String = range.substring(text)
    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    fun getLineEndOffset(line: Int): Int
    fun insertString(offset: Int, s: CharSequence)
    fun deleteString(startOffset: Int, endOffset: Int)
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
    fun setText(text: CharSequence)
    fun addDocumentListener(listener: DocumentListener)
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun removeDocumentListener(listener: DocumentListener)
    fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker
    fun createRangeMarker(range: TextRange): RangeMarker = createRangeMarker(range.startOffset, range.endOffset)
}

interface RangeMarker {
    val document: Document
    val startOffset: Int
    val endOffset: Int
    val isValid: Boolean
    val textRange: TextRange get() = TextRange(startOffset, endOffset)
    fun dispose()
}

class DocumentImpl(initial: CharSequence) : UserDataHolderBase(), Document {
    private val buffer = StringBuilder(initial)
    private val listeners = CopyOnWriteArrayList<DocumentListener>()
    private val markers = CopyOnWriteArrayList<Marker>()
    override var modificationStamp = 0L
        private set

    override val text: String get() = buffer.toString()
    override val charsSequence: CharSequence get() = text
    override val textLength: Int get() = buffer.length
    override val lineCount: Int get() = if (buffer.isEmpty()) 1 else buffer.count { it == '\n' } + 1

    override fun getLineNumber(offset: Int): Int {
        var line = 0
        for (i in 0 until minOf(offset, buffer.length)) if (buffer[i] == '\n') line++
        return line
    }

    override fun getLineStartOffset(line: Int): Int {
        var start = 0
        repeat(line) {
            val next = buffer.indexOf("\n", start)
            // Here a line past the last one gives the text length, where IntelliJ throws
            // IndexOutOfBoundsException.
            if (next < 0) return buffer.length
            start = next + 1
        }
        return start
    }

    override fun getLineEndOffset(line: Int): Int {
        val end = buffer.indexOf("\n", getLineStartOffset(line))
        return if (end < 0) buffer.length else end
    }

    override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
    override fun setText(text: CharSequence) = replaceString(0, buffer.length, text)

    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        // No write action is needed, text containing '\r' is accepted and no
        // ReadOnlyModificationException is thrown here, unlike IntelliJ, which asserts write
        // access and rejects '\r' separators.
        val event = DocumentEvent(this, startOffset, buffer.substring(startOffset, endOffset), s.toString())
        val all = listeners + EditorFactory.getInstance().eventMulticaster.listeners
        all.forEach { it.beforeDocumentChange(event) }
        buffer.replace(startOffset, endOffset, s.toString())
        modificationStamp++
        markers.forEach { it.update(startOffset, endOffset, s.length) }
        all.forEach { it.documentChanged(event) }
    }

    override fun addDocumentListener(listener: DocumentListener) { listeners.add(listener) }
    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable, object : Disposable { override fun dispose() { listeners.remove(listener) } })
    }
    override fun removeDocumentListener(listener: DocumentListener) { listeners.remove(listener) }

    override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker =
        Marker(startOffset, endOffset).also { markers.add(it) }

    private inner class Marker(override var startOffset: Int, override var endOffset: Int) : RangeMarker {
        override val document: Document get() = this@DocumentImpl
        override var isValid = true

        fun update(start: Int, end: Int, newLength: Int) {
            val delta = newLength - (end - start)
            when {
                end <= startOffset -> { startOffset += delta; endOffset += delta }
                start >= endOffset -> {}
                start >= startOffset && end <= endOffset -> endOffset += delta
                else -> isValid = false
            }
        }

        /**
         * This only stops updates, and isValid stays true, unlike IntelliJ, where a disposed
         * marker becomes invalid.
         */
        override fun dispose() { markers.remove(this) }
    }
}

class EditorEventMulticaster {
    internal val listeners = CopyOnWriteArrayList<DocumentListener>()

    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable, object : Disposable { override fun dispose() { listeners.remove(listener) } })
    }
}

class EditorFactory {
    val eventMulticaster = EditorEventMulticaster()

    companion object {
        private val instance = EditorFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
