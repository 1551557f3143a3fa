/*
 * Packages one language server support so that a suspending call registers and prepares it for the
 * project of the held registry.
 */
package dev.ide.lsp.impl.registry

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import kotlinx.coroutines.CoroutineScope

internal class RegisterSupportCoroutine(
    private val registry: DefaultLanguageServerSupportRegistry2,
    private val support: LanguageServerSupport,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Calls the shared registry instance and takes only the project from the held registry.
        LanguageServerSupportRegistry.getInstance().registerAndPrepareIfNeeded(
            registry.project,
            support,
            true,
        )
    }
}
