/*
 * Provides import optimization for a file by delegating to language servers whose code-action
 * registration lists an organize-imports kind. Both supports and processFile query the server
 * manager for such configurations; processFile runs again in a background read action and builds
 * an ImportOptimizeCoroutine over the matching servers. The Runnable that coroutine produces is
 * what processFile hands back.
 */
package dev.ide.lsp.features.formatting

import com.intellij.lang.ImportOptimizer
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.CodeActionKind

/**
 * Import optimizer backed by the optimize-imports code actions of the language servers.
 */
class LanguageServerImportOptimizer : ImportOptimizer {

    /**
     * Used as a prefix, so a registered kind of "source.organizeImports" or any dotted sub-kind
     * under it qualifies a server.
     */
    private val codeActionKindPrefix = CodeActionKind.SourceOrganizeImports

    override fun supports(file: PsiFile): Boolean {
        val virtualFile = file.virtualFile ?: return false
        val servers = findSupportingConfigurations(file.project, virtualFile)
        return servers.isNotEmpty()
    }

    override fun processFile(file: PsiFile): Runnable {
        ThreadingAssertions.assertBackgroundThread()
        ThreadingAssertions.assertReadAccess()
        // A file without a virtual file, or one no server handles, yields an empty runnable rather
        // than an error.
        val virtualFile = file.virtualFile ?: return EmptyRunnable.getInstance()

        val servers = findSupportingConfigurations(file.project, virtualFile)
        if (servers.isEmpty()) return EmptyRunnable.getInstance()

        val textRange = file.textRange
        val document = file.fileDocument
        // runBlockingCancellable holds this background thread until the coroutine finishes, and
        // the Runnable that run() returns becomes the optimizer's result.
        return runBlockingCancellable {
            ImportOptimizeCoroutine(servers, virtualFile, document, textRange, file).run()
        }
    }

    private fun findSupportingConfigurations(project: Project, file: VirtualFile) =
        LanguageServerManager.getInstance(project).findServerConfigurations { supportsOptimizeImports(file, it) }

    private fun supportsOptimizeImports(file: VirtualFile, server: LanguageServerConfiguration<*>): Boolean {
        val registration = server.getValueIfSupported(
            file,
            ServerFeatures.TextDocument.codeAction, ClientFeatures.TextDocument.optimizeImportsCodeAction,
        ) ?: return false

        // A registration that lists no kinds counts as unsupported, even though the server offers
        // code actions.
        val codeActionKinds = registration.codeActionKinds ?: return false
        return codeActionKinds.any { it.startsWith(codeActionKindPrefix) }
    }
}
