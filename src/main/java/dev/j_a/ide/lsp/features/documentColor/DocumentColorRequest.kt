/*
 * Wraps a documentColor call as a suspend function that passes the prepared params unchanged to
 * the given server's text document service. It returns the colors the server reports, each with
 * its range.
 */
package dev.j_a.ide.lsp.features.documentColor

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.services.LanguageServer

internal class DocumentColorRequest(private val params: DocumentColorParams) :
    suspend (SuspendingLanguageServer<out LanguageServer>) -> List<ColorInformation> {
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<ColorInformation> =
        server.textDocumentService.documentColor(params)
}
