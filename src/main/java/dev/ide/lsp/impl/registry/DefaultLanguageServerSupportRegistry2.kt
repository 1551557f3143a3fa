package dev.ide.lsp.impl.registry

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.lifecycle.LifecycleService
import kotlinx.coroutines.launch

/**
 * Registry listener that prepares a registered [LanguageServerSupport] in the project's
 * lifecycle scope.
 */
internal class DefaultLanguageServerSupportRegistry2(
    val project: Project,
) : LanguageServerSupportRegistry2 {
    override fun onUnregistered(support: LanguageServerSupport) {}

    /**
     * Launches the preparation of [support] in the project scope, unless the project is
     * already disposed.
     */
    override fun onRegistered(support: LanguageServerSupport) {
        // A disposed project skips preparation entirely, before its lifecycle scope is looked up.
        if (project.isDisposed) return

        // Preparation runs asynchronously, so this method returns before the support is prepared.
        LifecycleService.projectScope(project).launch {
            PrepareSupportCoroutine(project = project, support = support).invoke()
        }
    }

}
