/*
 * Wraps one element's type-info request as a suspending call that starts the hover-based request
 * and suspends until its string or null arrives.
 */
package dev.j_a.ide.lsp.features.typeInfo

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration

@Suppress("ktlint:standard:filename")
internal class TypeInfoAwaitLambda(
    private val element: PsiElement,
    private val configuration: LanguageServerConfiguration<*>,
    private val file: PsiFile,
    private val document: Document,
) {
    /**
     * The request is set up before await, so invoking this requires read access, as the service
     * asserts.
     */
    suspend operator fun invoke(): String? =
        LanguageServerTypeInfoService
            .getInstance(element.project)
            .requestTypeInfo(
                configuration = configuration,
                psiFile = file,
                document = document,
                element = element,
            ).await()
}
