/*
 * Runs an implementation search against each configured language server and feeds the elements
 * found to the caller's processor. The file's document is resolved once. Then, for each
 * configuration, the element's offset becomes a server position, an ImplementationRequest is sent,
 * and the returned locations go to the shared search object inside a read action. Each candidate
 * is checked by that server's client customization before it reaches the result processor.
 * Cancellation is checked before the work and before each server.
 */
package dev.ide.lsp.features.implementation

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.SearchScope
import com.intellij.util.Processor
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.customization.ClientImplementationSupport
import dev.j_a.ide.lsp.api.uri.DocumentUris
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class ImplementationSearchTask(
    private val configurations: Collection<LanguageServerConfiguration<*>>,
    private val file: VirtualFile,
    private val project: Project,
    private val psiFile: PsiFile,
    private val element: PsiElement,
    private val resultProcessor: Processor<in PsiElement>,
    private val searchScope: SearchScope,
    private val search: LanguageServerImplementationsSearch,
) {
    /**
     * Returns false only when location processing reports false, which signals a stop to the
     * caller; if the PSI file has no document, nothing is searched and true is returned.
     */
    suspend fun run(coroutineScope: CoroutineScope): Boolean {
        coroutineScope.ensureActive()

        val document = readAction { findDocument(project, psiFile) } ?: return true
        for (configuration in configurations) {
            coroutineScope.ensureActive()

            // The URI comes from each configuration, so it is computed inside the loop rather than
            // once for all servers.
            val documentIdentifier = DocumentUris.asIdentifier(configuration.uriFromClient(file))
            // The offset is converted with each server's own position encoding, so one element can
            // give different character columns per server; the conversion reads the document and
            // PSI, hence the read action.
            val position = readAction { toPosition(configuration, document, element) }
            // A server without a result is skipped
            val locations = configuration.sendRequestAsync(
                ImplementationRequest(documentIdentifier, position),
            ) ?: continue

            val implementationSupport = configuration
                .descriptor
                .clientCustomization
                .implementationSupport
            val processed = readAction {
                processLocations(
                    support = implementationSupport,
                    project = project,
                    scope = searchScope,
                    search = search,
                    configuration = configuration,
                    either = locations,
                    processor = Processor { candidate ->
                        processCandidate(implementationSupport, element, resultProcessor, candidate)
                    },
                )
            }
            // A false result means the processor asked to stop, so the remaining servers are not
            // queried.
            if (!processed) return false
        }

        return true
    }

    private fun findDocument(
        project: Project,
        file: PsiFile,
    ): Document? = PsiDocumentManager.getInstance(project).getDocument(file)

    private fun toPosition(
        configuration: LanguageServerConfiguration<*>,
        document: Document,
        element: PsiElement,
    ): Position = configuration.positionEncoding.offsetToPosition(document, element.textOffset)

    // Items rejected by the client customization are skipped without stopping the search
    private fun processCandidate(
        support: ClientImplementationSupport,
        element: PsiElement,
        processor: Processor<in PsiElement>,
        candidate: PsiElement,
    ): Boolean {
        if (!support.isValidImplementationItem(element, candidate)) return true
        return processor.process(candidate)
    }

    /**
     * The caller's scope goes through the customization's implementationSearchScope, and the scope
     * it returns is the one used when resolving locations.
     */
    private fun processLocations(
        support: ClientImplementationSupport,
        project: Project,
        scope: SearchScope,
        search: LanguageServerImplementationsSearch,
        configuration: LanguageServerConfiguration<*>,
        either: Either<List<Location>, List<LocationLink>>,
        processor: Processor<in PsiElement>,
    ): Boolean = search.processLocations(
        configuration,
        support.implementationSearchScope(project, scope),
        either,
        processor,
    )
}
