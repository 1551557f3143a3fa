package dev.ide.lsp.features.typeDefinition

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.ide.lsp.impl.TypeDefinitionTarget
import dev.ide.lsp.features.typeDefinition.LanguageServerTypeDefinition.findTypeDefinitions

/**
 * Gathers the [TypeDefinitionTarget]s of every given server configuration for [psiFile]
 * at [offset], concatenated in the order of [configurations].
 */
internal suspend fun collectTypeDefinitions(
  configurations: Collection<LanguageServerConfiguration<*>>,
  psiFile: PsiFile,
  file: VirtualFile,
  document: Document,
  offset: Int,
): List<TypeDefinitionTarget> {
  val all = mutableListOf<TypeDefinitionTarget>()
  for (configuration in configurations) {
    all += findTypeDefinitions(configuration, psiFile, file, document, offset)
  }
  return all
}
