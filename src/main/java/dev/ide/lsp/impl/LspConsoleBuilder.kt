package dev.ide.lsp.impl

import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

/**
 * A [TextConsoleBuilderImpl] that creates a plain [ConsoleViewImpl] from the
 * builder's settings. The search scope defaults to the whole project.
 */
class LspConsoleBuilder(
    project: Project,
    scope: GlobalSearchScope = GlobalSearchScope.allScope(project),
) : TextConsoleBuilderImpl(project, scope) {
    override fun createConsole(): ConsoleView = ConsoleViewImpl(project, scope, isViewer, isUsePredefinedMessageFilter)
}
