/*
 * Holds the same inputs as UsageTargetsFallbackLambda and makes the same provider call. Each field
 * is passed unchanged to collectUsageTargets when the instance is invoked inside a coroutine.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.usages.UsageTarget
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope

private class UsageTargetsLambda(
    private val provider: LanguageServerUsageTargetProvider,
    private val editor: Editor,
    private val psiFile: PsiFile,
    private val virtualFile: VirtualFile,
    private val configurations: Collection<LanguageServerConfiguration<*>>,
    private val project: Project,
) {
    /**
     * Whatever array or null the provider yields becomes the result of the call.
     */
    suspend operator fun invoke(scope: CoroutineScope): Array<UsageTarget>? =
        provider.collectUsageTargets(editor, psiFile, virtualFile, configurations, project)
}
