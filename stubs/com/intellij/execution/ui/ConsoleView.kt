// Stand-in for the IntelliJ Platform consoles: a console keeps its text and prints it to standard output.
package com.intellij.execution.ui

import com.intellij.openapi.Disposable
import javax.swing.JComponent

class ConsoleViewContentType(val name: String) {
    companion object {
        @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
        @JvmField val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT")
        @JvmField val LOG_DEBUG_OUTPUT = ConsoleViewContentType("LOG_DEBUG_OUTPUT")
    }
}

interface ConsoleView : Disposable {
    val component: JComponent
    val text: String
    fun print(text: String, contentType: ConsoleViewContentType)
    fun clear()
}
