// Stand-in for the IntelliJ Platform document events and listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document, val offset: Int, oldText: String, newText: String) {
    val oldFragment: CharSequence = oldText
    val newFragment: CharSequence = newText
    val oldLength: Int get() = oldFragment.length
    val newLength: Int get() = newFragment.length
    val isWholeTextReplaced: Boolean get() = offset == 0 && oldLength == document.textLength
}

interface DocumentListener {
    fun beforeDocumentChange(event: DocumentEvent) {}
    fun documentChanged(event: DocumentEvent) {}
}

/** A document listener told of each change; this stand-in's documents have no bulk mode. */
interface BulkAwareDocumentListener : DocumentListener {
    override fun beforeDocumentChange(event: DocumentEvent) = beforeDocumentChangeNonBulk(event)
    override fun documentChanged(event: DocumentEvent) = documentChangedNonBulk(event)
    fun beforeDocumentChangeNonBulk(event: DocumentEvent) {}
    fun documentChangedNonBulk(event: DocumentEvent) {}
    fun bulkUpdateFinished(document: Document) {}
}
