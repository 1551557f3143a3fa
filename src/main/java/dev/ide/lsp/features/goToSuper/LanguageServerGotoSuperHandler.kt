/*
 * Runs Go to Super against language servers that have a type hierarchy. The handler is available
 * when at least one such server serves the file. On invoke it asks every such server for the
 * supertypes at the caret, under a modal progress, then offers all results together for
 * navigation.
 */
package dev.ide.lsp.features.goToSuper

import com.intellij.lang.LanguageCodeInsightActionHandler
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.declaration.navigateToTarget
import dev.ide.lsp.impl.TypeDefinitionTarget
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.TypeHierarchyPrepareParams

/** Go to Super: the supertypes of the type at the caret, from the servers that have a type hierarchy. */
class LanguageServerGotoSuperHandler : LanguageCodeInsightActionHandler {
    /**
     * False for files without a virtual file.
     */
    override fun isValidFor(editor: Editor, file: PsiFile): Boolean =
        file.virtualFile?.let { findConfigurations(file.project, it).isNotEmpty() } ?: false

    /**
     * False, so the modal, blocking server request does not run inside a write action.
     */
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor, psiFile: PsiFile) {
        val file = psiFile.virtualFile ?: return
        val offset = editor.caretModel.offset
        // The caret offset is read before the progress starts and is used for every server.
        val supertypes = runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n("lsp.goToSuper.progress.title")) {
            findConfigurations(project, file).flatMap { configuration ->
                val params = readAction {
                    TypeHierarchyPrepareParams(DocumentUris.asIdentifier(configuration.uriFromClient(file)),
                        configuration.positionEncoding.offsetToPosition(editor.document, offset))
                }
                // A null answer counts as no supertypes; each supertype keeps its server's id, its
                // URI, its selection range and its name.
                configuration.sendRequestAsync(TypeHierarchySupertypesAction(params)::invoke).orEmpty()
                    .map { TypeDefinitionTarget(configuration.id, it.uri, it.selectionRange, it.name) }
            }
        }
        // The results of all servers are offered together as one list of targets.
        navigateToTarget(project, LanguageServerMessageBundle.i18n("lsp.goToSuper.choose"), supertypes)
    }

    private fun findConfigurations(project: Project, file: VirtualFile) =
        LanguageServerManager.getInstance(project).findServerConfigurations { it.isSupported(file, ServerFeatures.TextDocument.typeHierarchy, null) }
}
