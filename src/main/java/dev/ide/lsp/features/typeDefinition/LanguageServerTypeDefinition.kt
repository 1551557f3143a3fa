/*
 * Sends LSP `textDocument/typeDefinition` requests and turns the replies into
 * `TypeDefinitionTarget` values. Each target carries the name of the element at the queried
 * offset. The blocking overload resolves the file and document, keeps only configurations that
 * support the feature for that file, then waits on `collectTypeDefinitions`. The suspend overload
 * handles one configuration. It builds the request under a read action, sends it with no lock
 * held, and maps either reply form to targets.
 */
package dev.ide.lsp.features.typeDefinition

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.util.EditorFileUtil
import dev.ide.lsp.impl.TypeDefinitionTarget
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.jsonrpc.messages.Either

object LanguageServerTypeDefinition {
    @JvmStatic
    fun findTypeDefinitions(
        project: Project,
        editor: Editor?,
        symbol: PsiElement,
        offset: Int
    ): List<TypeDefinitionTarget>? {
        // This call blocks while servers answer, so it must not run on the event thread.
        ThreadingAssertions.assertBackgroundThread()
        val containingFile = symbol.containingFile
        if (containingFile == null) {
            return null
        }
        val file: VirtualFile?
        if (editor != null) {
            file = EditorFileUtil.getVirtualFile(editor)
        } else {
            file = null
        }
        // The editor's file wins over the PSI file's own virtual file. If neither exists, the
        // lookup ends with null.
        val virtualFile: VirtualFile? =
            if (file != null) file else containingFile.virtualFile
        if (virtualFile == null) {
            return null
        }
        val fileDocument: Document
        // The offset is read against the editor's document when there is an editor, otherwise
        // against the containing file's document.
        if (editor != null) {
            fileDocument = editor.document
        } else {
            fileDocument = containingFile.fileDocument
        }
        // A server is asked only when both the server and the client declare `typeDefinition`
        // support for this file.
        val configurations =
            LanguageServerManager.getInstance(project)
                .findServerConfigurations(
                    { configuration: LanguageServerConfiguration<*> ->
                        isTypeDefinitionSupported(
                            virtualFile,
                            configuration
                        )
                    }
                )
        // Null rather than an empty list tells callers that no server could be asked at all.
        if (configurations.isEmpty()) {
            return null
        }
        return runBlockingCancellable {
            collectTypeDefinitions(
                configurations,
                containingFile,
                virtualFile,
                fileDocument,
                offset
            )
        }
    }

    @JvmStatic
    suspend fun findTypeDefinitions(
        configuration: LanguageServerConfiguration<*>,
        psiFile: PsiFile,
        virtualFile: VirtualFile,
        document: Document,
        offset: Int
    ): List<TypeDefinitionTarget> {
        // The element name and position need read access to PSI and the document. They are taken
        // in a read action that ends before the request, so no lock is held while waiting on the
        // server.
        val (elementName, params) =
            readAction {
                this.createRequestPair(
                    configuration,
                    psiFile,
                    offset,
                    document,
                    virtualFile
                )
            }

        // A null reply from the server becomes an empty list.
        val either =
            configuration.sendRequestAsync { server -> server.textDocumentService.typeDefinition(params) }
        if (either == null) {
            return emptyList()
        } else {
            return toTypeTargets(
                configuration,
                either,
                elementName
            )
        }
    }

    private fun toTypeTargets(
        lsc: LanguageServerConfiguration<*>,
        locations: Either<List<Location>, List<LocationLink>>,
        name: String?
    ): List<TypeDefinitionTarget> {
        // The reply is either a list of `Location` (left) or a list of `LocationLink` (right).
        // Every target gets the same name, taken from the request position rather than from the
        // server. If neither side is set, the result is empty.
        if (locations.isLeft()) {
            return locations.getLeft().map<Location, TypeDefinitionTarget>(
                { location: Location ->
                    TypeDefinitionTarget.create(
                        lsc.id,
                        location,
                        name
                    )
                }
            )
        } else if (locations.isRight()) {
            return locations.getRight().map<LocationLink, TypeDefinitionTarget>(
                { link: LocationLink ->
                    TypeDefinitionTarget.create(
                        lsc.id,
                        link,
                        name
                    )
                }
            )
        } else {
            return emptyList()
        }
    }

    private fun isTypeDefinitionSupported(
        file: VirtualFile,
        lsc: LanguageServerConfiguration<*>
    ): Boolean {
        // `lsc.isSupported` gets both the server-side and the client-side feature, matching the
        // filter used when choosing configurations.
        return lsc.isSupported(
            file,
            ServerFeatures.TextDocument.typeDefinition,
            ClientFeatures.TextDocument.typeDefinition
        )
    }

    /**
     * Builds the element name and request parameters. It reads PSI and the document, so it runs
     * only inside the read action above.
     */
    private fun createRequestPair(
        lsc: LanguageServerConfiguration<*>,
        psiFile: PsiFile,
        offset: Int,
        document: Document,
        file: VirtualFile
    ): kotlin.Pair<String?, TypeDefinitionParams> {
        // The name comes from the language's syntax support at the offset and may be null. It is
        // passed through unchanged as the target name.
        val elementName =
            lsc.descriptor.clientCustomization.languageSyntaxSupport
                .findElementName(
                    psiFile,
                    offset,
                    document
                )

        // The file URI is mapped with `uriFromClient`, so the server sees its own URI form. The
        // offset becomes a line/character position in the server's encoding.
        val typeDefinitionParams =
            TypeDefinitionParams(
                DocumentUris.asIdentifier(lsc.uriFromClient(file)),
                lsc.positionEncoding
                    .offsetToPosition(
                        document,
                        offset
                    )
            )

        return kotlin.Pair<String?, TypeDefinitionParams>(
            elementName,
            typeDefinitionParams
        )
    }
}
