package dev.ide.lsp.features.typeDefinition

import com.intellij.model.Symbol
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.findPsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.ide.lsp.features.typeDefinition.LanguageServerTypeDefinition.findTypeDefinitions

/**
 * Type-definition targets at the start of [range] in the file behind [uri], converted into
 * [LanguageServerTypeDefinitionSymbol]s. Returns an empty list if the file, its document
 * or its PSI file cannot be found.
 */
internal suspend fun findTypeDefinitionSymbols(
  configuration: LanguageServerConfiguration<*>,
  uri: DocumentUri,
  project: Project,
  range: TextRange,
): List<Symbol> {
  val file = configuration.findFile(uri) ?: return emptyList()
  val document = file.findDocument() ?: return emptyList()
  val psiFile = file.findPsiFile(project) ?: return emptyList()
  return findTypeDefinitions(configuration, psiFile, file, document, range.startOffset).map {
    LanguageServerTypeDefinitionSymbol(project, it.configurationId, configuration.uriFromServer(it.uri), it.range, it.name, null)
  }
}
