/*
 * Connects the IDE's go-to-declaration feature to language servers. The availability and
 * visibility checks scan every configured server. findDeclarations picks only the configurations
 * that support declarations for the editor's file, then blocks its background thread while a
 * DeclarationSearch queries them. toDeclarationItems turns either shape of an LSP declaration
 * result into navigation targets tagged with the configuration id.
 */
package dev.ide.lsp.features.declaration

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.ide.lsp.impl.TypeDefinitionTarget
import dev.j_a.ide.lsp.util.EditorFileUtil
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.jsonrpc.messages.Either

object LanguageServerDeclarations {

    fun isAvailable(project: Project, file: VirtualFile): Boolean =
        LanguageServerManager.getInstance(project).serverConfigurations().any { configuration ->
            isConfigurationSupported(file, configuration)
        }

    /**
     * Visibility depends on each configuration's client customization for the action place, not on
     * whether the file is supported; one visible configuration is enough.
     */
    fun isVisible(project: Project, actionPlace: String, virtualFile: VirtualFile): Boolean =
        LanguageServerManager.getInstance(project).serverConfigurations().any { configuration ->
            configuration.descriptor.clientCustomization.goToDeclarationSupport.isActionVisible(
                project,
                actionPlace,
                virtualFile
            )
        }

    fun findDeclarations(
        project: Project,
        editor: Editor?,
        symbol: PsiElement,
        offset: Int
    ): List<TypeDefinitionTarget>? {
        // Required because runBlockingCancellable below blocks the calling thread until the
        // servers answer.
        ThreadingAssertions.assertBackgroundThread()
        // Without an editor there is no document or file to query, so null is returned rather than
        // a list.
        if (editor == null) {
            return null
        }
        val psiFile = symbol.containingFile ?: return null

        // The file checked against configurations comes from the editor, not from the PSI element.
        val virtualFile = EditorFileUtil.getVirtualFile(editor) ?: return null

        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations {
            isConfigurationSupported(virtualFile, it)
        }
        // Null here means no server can handle the file.
        if (configurations.isEmpty()) {
            return null
        }

        val document = editor.document

        // The wait stops if the surrounding progress is cancelled.
        return runBlockingCancellable {
            DeclarationSearch(configurations, psiFile, offset, document, virtualFile).search()
        }
    }

    internal fun toDeclarationItems(
        configuration: LanguageServerConfiguration<*>,
        declarations: Either<List<Location>, List<LocationLink>>,
        elementName: String?
    ): Collection<TypeDefinitionTarget> {
        // A server may answer with plain locations (left) or location links (right); both are
        // mapped to targets the same way.
        return when {
            declarations.isLeft ->
                declarations.left
                    .map {
                        TypeDefinitionTarget.create(
                            configuration.id, it, elementName
                        )
                    }

            declarations.isRight ->
                declarations.right
                    .map {
                        TypeDefinitionTarget.create(
                            configuration.id, it, elementName
                        )
                    }

            else -> emptyList()
        }
    }

    /**
     * Go-to-declaration must be enabled on both sides: the server's advertised capability and the
     * client's feature setting.
     */
    private fun isConfigurationSupported(
        file: VirtualFile,
        configuration: LanguageServerConfiguration<*>
    ) = configuration.isSupported(
        file,
        ServerFeatures.TextDocument.goToDeclaration,
        ClientFeatures.TextDocument.goToDeclaration
    )
}
