/*
 * Answers the type info action from a server's hover. It uses the first server that supports hover
 * for the element's file. The element at the caret is offered as the only expression, but only
 * when such a server exists. The hint is computed by blocking cancellably on TypeInfoAwaitLambda,
 * and a missing server or an empty result falls back to the localized no-type message.
 */
package dev.j_a.ide.lsp.features.typeInfo

import com.intellij.lang.ExpressionTypeProvider
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** The type of the expression at the caret, from the hover of the file's server (View | Type Info). */
class LanguageServerExpressionTypeProvider : ExpressionTypeProvider<PsiElement>() {
    override fun getInformationHint(element: PsiElement): String {
        val file = element.containingFile
        val configuration = findConfiguration(file) ?: return getErrorHint()
        // A null result from the server gives the same message as having no server.
        return runBlockingCancellable { TypeInfoAwaitLambda(element, configuration, file, file.fileDocument)() } ?: getErrorHint()
    }

    override fun getErrorHint(): String = LanguageServerMessageBundle.i18n("type.info.no.type")

    /**
     * Only the element itself is offered, not its enclosing expressions; an empty list means this
     * provider has nothing to offer for the file.
     */
    override fun getExpressionsAt(elementAt: PsiElement): List<PsiElement> =
        if (findConfiguration(elementAt.containingFile) != null) listOf(elementAt) else emptyList()

    /**
     * A null file, or one with no virtual file, gives null; when several hover servers exist, the
     * first one found is used.
     */
    private fun findConfiguration(file: PsiFile?): LanguageServerConfiguration<*>? {
        val virtualFile = file?.virtualFile ?: return null
        return LanguageServerManager.getInstance(file.project)
            .findServerConfigurations { it.isSupported(virtualFile, ServerFeatures.TextDocument.hover, null) }.firstOrNull()
    }
}
