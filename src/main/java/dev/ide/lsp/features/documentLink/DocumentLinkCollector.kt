/*
 * Asks each configured language server for the file's document links in turn and returns the
 * non-empty results, keyed by configuration, together with the version passed in.
 */
package dev.ide.lsp.features.documentLink

import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUris

import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.DocumentLinkParams

internal class DocumentLinkCollector(
  private val input: DocumentLinkAnnotatorInput,
  private val file: VirtualFile,
  private val version: Int,
) {
  suspend fun collect(): DocumentLinkAnnotatorData {
    // A LinkedHashMap keeps the results in the same order as input.configurations.
    val results = LinkedHashMap<LanguageServerConfigurationId, List<DocumentLink>>()
    for (id in input.configurations) {
      val manager = LanguageServerManager.getInstance(input.project)
      // Configurations the manager cannot find are skipped.
      val configuration = manager.findServerConfiguration(id) ?: continue
      val uri = configuration.uriFromClient(file)
      // Suspends until this server answers before the next configuration is queried.
      val links = configuration.sendRequestAsync { server ->
        server.textDocumentService.documentLink(DocumentLinkParams(DocumentUris.asIdentifier(uri)))
      }
      // servers that report no links are left out of the result
      if (!links.isNullOrEmpty()) {
        results[id] = links
      }
    }
    // With no configurations or no links, the map is empty.
    return DocumentLinkAnnotatorData(version, results)
  }
}
