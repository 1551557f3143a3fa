// Stand-in for the IntelliJ Platform console builder.
package com.intellij.execution.filters

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

open class TextConsoleBuilderImpl(protected val project: Project, protected val scope: GlobalSearchScope) {
    /**
     * Always false here, while the platform builder lets setViewer change it.
     */
    protected val isViewer = false
    protected val isUsePredefinedMessageFilter = true

    open fun getConsole(): ConsoleView = createConsole()
    protected open fun createConsole(): ConsoleView = ConsoleViewImpl(project, scope, isViewer, isUsePredefinedMessageFilter)
}
