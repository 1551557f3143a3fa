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
