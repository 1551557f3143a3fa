/*
 * Loads semantic tokens through the project's SemanticTokensService, but only while the input
 * still matches the current document.
 */
package dev.ide.lsp.features.semanticToken

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

import dev.j_a.ide.lsp.api.uri.DocumentUris

/**
 * Запрашивает [SemanticTokensService], только если PSI-файл валиден и версия документа совпадает с входной.
 */
internal class SemanticTokensLoader(
    private val input: SemanticTokensInput,
    private val project: Project,
    private val file: VirtualFile,
    private val psiFile: PsiFile
) {

    suspend fun load(): SemanticTokensResult? {
        // PSI is read inside a read action, and an invalid PSI file gives a null document.
        val document: Document? = readAction { psiFile.takeIf { it.isValid }?.fileDocument }
        // A differing LSP version means the text changed after the input was made, so stale tokens
        // are skipped.
        if (document == null || DocumentUris.lspVersionOf(document) != input.documentVersion) {
            return null
        }
        return SemanticTokensService.getInstance(project).loadSemanticTokens(file, document)
    }
}
