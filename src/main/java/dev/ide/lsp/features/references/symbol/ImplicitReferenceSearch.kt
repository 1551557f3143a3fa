package dev.ide.lsp.features.references.symbol

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.definition.DocumentUriRange

/**
 * Searches for implicitly referenced symbols of some Language Server target
 * symbol.
 */
internal class ImplicitReferenceSearch(
  private val provider: LanguageServerImplicitReferenceProvider,
  private val configuration: LanguageServerConfiguration<*>,
  private val file: VirtualFile,
  private val document: Document,
  private val offset: Int,
  private val range: TextRange,
) {

  /**
   * Performs the search and returns the resulting reference ranges, if any.
   */
  suspend fun search(): List<DocumentUriRange> {
    return provider.searchImplicitReferences(configuration, file, document, offset, range)
  }
}
