/*
 * Turns a language server hover reply into type information for a PSI element. The project service
 * resolves the file's server URI and the element's start offset as an LSP position on the calling
 * thread. It then launches a coroutine in its scope that sends the hover request, passes any reply
 * to the client customization's type extractor, and returns a Deferred.
 */
package dev.j_a.ide.lsp.features.typeInfo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUris
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.eclipse.lsp4j.HoverParams

@Service(Service.Level.PROJECT)
class LanguageServerTypeInfoService(val project: Project, val scope: CoroutineScope) {
    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerTypeInfoService = project.service()
    }

    fun requestTypeInfo(
        configuration: LanguageServerConfiguration<*>,
        psiFile: PsiFile,
        document: Document,
        element: PsiElement,
    ): Deferred<String?> = startTypeInfoRequest(configuration, psiFile, document, element)

    private fun startTypeInfoRequest(
        configuration: LanguageServerConfiguration<*>,
        file: PsiFile,
        document: Document,
        element: PsiElement,
    ): Deferred<String?> {
        // Callers must hold read access. The URI and position are computed eagerly here, so the
        // coroutine below works only with these captured values and never reads PSI or the
        // document.
        ThreadingAssertions.assertReadAccess()

        val identifier = DocumentUris.asIdentifier(configuration.uriFromClient(file.virtualFile))

        val position = configuration.positionEncoding.offsetToPosition(document, element.textRange.startOffset)

        return scope.async {
            val hover =
                configuration.sendRequestAsync { server ->
                    server.textDocumentService.hover(HoverParams(identifier, position))
                }

            // A missing hover reply yields null without calling the extractor.
            if (hover == null) return@async null

            configuration.descriptor.clientCustomization.expressionTypeSupport.extractTypeInfo(
                configuration,
                hover,
            )
        }
    }
}
