// Stand-in for the IntelliJ Platform console view: a component that keeps the printed text and echoes it to
// standard output.
package com.intellij.execution.impl

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import javax.swing.JComponent
import javax.swing.JPanel

open class ConsoleViewImpl(val project: Project, searchScope: GlobalSearchScope, viewer: Boolean, usePredefinedMessageFilter: Boolean) :
    JPanel(), ConsoleView {
    private val buffer = StringBuffer()
    override val component: JComponent get() = this
    override val text: String get() = buffer.toString()

    /**
     * contentType is ignored here; IntelliJ's console colors the text by it.
     */
    override fun print(text: String, contentType: ConsoleViewContentType) {
        buffer.append(text)
        kotlin.io.print(text)
    }

    override fun clear() = buffer.setLength(0)
    override fun dispose() {}
}
