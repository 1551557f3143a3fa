/*
 * Switches to the event dispatch thread to run CommitAllDocuments, and suspends the caller until
 * the commit finishes.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EdtCommitDocumentsAction(
    private val handler: LanguageServerFindUsagesHandler
) {
    suspend operator fun invoke() = withContext(Dispatchers.EDT) {
        CommitAllDocuments(handler)()
    }
}
