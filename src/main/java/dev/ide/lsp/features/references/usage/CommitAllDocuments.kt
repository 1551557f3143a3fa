/*
 * Commits every uncommitted document in the handler's project to PSI, with a progress indicator
 * shown.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.psi.PsiDocumentManager

class CommitAllDocuments(
    private val handler: LanguageServerFindUsagesHandler
) {
    suspend operator fun invoke() = PsiDocumentManager.getInstance(handler.project)
        .commitAllDocumentsUnderProgress()
}
