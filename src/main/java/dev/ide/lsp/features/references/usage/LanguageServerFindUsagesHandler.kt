/*
 * Finds usages of language server usage target elements. The factory accepts only such elements
 * and creates a handler for each one. The handler first runs the commit action and then collects
 * the reference usages under the element's name, both blocking cancellably, and passes each usage
 * to the processor.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.find.findUsages.FindUsagesHandler
import com.intellij.find.findUsages.FindUsagesHandlerFactory
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement

/** Finds the usages of a language server's usage target. */
class LanguageServerFindUsagesHandler(element: LanguageServerUsageTargetElement) : FindUsagesHandler(element) {
    override fun processElementUsages(element: PsiElement, processor: Processor<in UsageInfo>, options: FindUsagesOptions): Boolean {
        // A missing name is searched as an empty string.
        val name = (element as LanguageServerUsageTargetElement).name.orEmpty()
        val usages = runBlockingCancellable {
            // Runs before the usages are collected, in the same blocking call.
            EdtCommitDocumentsAction(this@LanguageServerFindUsagesHandler)()
            CollectReferenceUsages(element, name)()
        }
        // A null result counts as no usages and gives true; processing stops at the first usage
        // the processor rejects, and then false is returned.
        return usages.orEmpty().all { processor.process(it) }
    }
}

/**
 * Only language server usage target elements get a handler; for any other element none is created.
 */
class LanguageServerFindUsagesHandlerFactory : FindUsagesHandlerFactory() {
    override fun canFindUsages(element: PsiElement): Boolean = element is LanguageServerUsageTargetElement

    override fun createFindUsagesHandler(element: PsiElement, forHighlightUsages: Boolean): FindUsagesHandler? =
        (element as? LanguageServerUsageTargetElement)?.let { LanguageServerFindUsagesHandler(it) }
}
