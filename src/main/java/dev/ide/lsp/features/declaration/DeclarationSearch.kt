/*
 * Asks each configured language server for the declaration at a caret offset and merges all
 * answers into one list of targets. For each configuration it builds the element name and request
 * parameters inside read actions, sends a declaration request, and converts any response via
 * LanguageServerDeclarations.
 */
package dev.ide.lsp.features.declaration

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.ide.lsp.impl.TypeDefinitionTarget
import org.eclipse.lsp4j.DeclarationParams

internal class DeclarationSearch(
    private val configurations: Collection<LanguageServerConfiguration<*>>,
    private val file: PsiFile,
    private val offset: Int,
    private val document: Document,
    private val virtualFile: VirtualFile
) {
  suspend fun search(): ArrayList<TypeDefinitionTarget>? {
    val results = ArrayList<TypeDefinitionTarget>()
    for (configuration in configurations) {
      // The name is resolved per configuration, since each descriptor supplies its own syntax
      // support.
      val elementName = readAction { resolveElementName(configuration, file, offset, document) }
      val params =
          readAction { createDeclarationParams(configuration, virtualFile, document, offset) }

      configuration
          .sendRequestAsync { server -> server.textDocumentService.declaration(params) }
          ?.let {
            results +=
                LanguageServerDeclarations.toDeclarationItems(configuration, it, elementName)
          }
    }
    // When no server yields a target, null is returned instead of an empty list.
    return results.ifEmpty { null }
  }

  companion object {
    private fun resolveElementName(
        configuration: LanguageServerConfiguration<*>,
        file: PsiFile,
        offset: Int,
        document: Document
    ): String =
        configuration.descriptor.clientCustomization.languageSyntaxSupport.findElementName(
            file, offset, document)

    private fun createDeclarationParams(
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
        document: Document,
        offset: Int
    ): DeclarationParams =
        DeclarationParams(
            DocumentUris.asIdentifier(configuration.uriFromClient(file)),
            configuration.positionEncoding.offsetToPosition(document, offset))
  }
}
