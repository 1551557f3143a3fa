/*
 * Turns a documentation target's range pointer into an LSP document URI and position, then
 * delegates to the target's computeDocumentation. Project and PSI state are read inside separate
 * read actions, and each early null return (disposed project, unknown configuration, invalid
 * pointer or range, file without a virtual file) means no documentation.
 */
package dev.j_a.ide.lsp.features.documentation

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Segment
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.psi.PsiFile

/**
 * Resolves the project, language server configuration and request position of an
 * [AsyncLanguageServerDocumentationTarget] and computes its [DocumentationResult.Documentation].
 */
internal class DocumentationRequest(
  private val target: AsyncLanguageServerDocumentationTarget,
) {
  suspend operator fun invoke(): DocumentationResult.Documentation? {
    val project = readAction { target.projectOf() }
    if (project.isDisposed) return null

    val configuration = target.configurationId.find(project) ?: return null

    // File and range are read in one read action so that both come from the same PSI state.
    val (psiFile, range) = readAction { target.readPsiRange() }
    if (psiFile == null || range == null) return null

    val document = psiFile.fileDocument
    val virtualFile = psiFile.virtualFile ?: return null
    val documentUri = configuration.uriFromClient(virtualFile)
    val customization = configuration.descriptor.clientCustomization
    // The client customization reduces the range's start and end offsets to the single offset sent
    // to the server.
    val requestOffset = customization.documentationSupport.getDocumentationTargetRequestOffset(range.startOffset, range.endOffset)
    // Converts the offset with the configuration's position encoding while holding read access to
    // the document.
    val position = readAction { configuration.positionEncoding.offsetToPosition(document, requestOffset) }

    return target.computeDocumentation(
      project,
      configuration,
      documentUri,
      position,
      psiFile.language,
      virtualFile.extension,
    )
  }

  private fun AsyncLanguageServerDocumentationTarget.projectOf(): Project = psiRangePointer.project

  private fun AsyncLanguageServerDocumentationTarget.readPsiRange(): Pair<PsiFile?, Segment?> = psiRangePointer.dereference() to psiRangePointer.range
}
