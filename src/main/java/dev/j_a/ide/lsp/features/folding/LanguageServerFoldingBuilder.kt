/*
 * Builds code-folding regions from the folding ranges that language servers report for the file,
 * skipping quick passes and the EDT. Every server supporting folding for the file is asked in turn
 * inside one blocking, cancellable coroutine, and all their descriptors are merged into one array.
 * Each returned range first goes through the server's folding customization. It is then turned
 * into document offsets with the server's position encoding, and it is dropped with a warning if
 * it is empty, inverted or lies outside the root's text range.
 */
package dev.j_a.ide.lsp.features.folding

import com.intellij.codeInsight.folding.CodeFoldingSettings
import com.intellij.lang.ASTNode
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.FoldingRange
import org.eclipse.lsp4j.FoldingRangeRequestParams

/**
 * Folding builder backed by the folding ranges of the language servers that support them.
 */
class LanguageServerFoldingBuilder : FoldingBuilderEx(), DumbAware {

    private val logPrefix = ""

    /**
     * The descriptors built below carry their own placeholder text and collapse state from the
     * server customization.
     */
    override fun getPlaceholderText(node: ASTNode): String? = null

    override fun isCollapsedByDefault(node: ASTNode) = false

    override fun buildFoldRegions(root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor> {
        // Quick passes return nothing because every region needs a round trip to a server.
        if (quick) return emptyArray()
        // Server requests are not sent from the EDT.
        if (ApplicationManager.getApplication().isDispatchThread) return emptyArray()

        ThreadingAssertions.assertReadAccess()
        ThreadingAssertions.assertBackgroundThread()

        val psiFile = root.containingFile
        val project = psiFile.project
        val file = psiFile.virtualFile ?: return emptyArray()
        // Several servers may match, and their ranges are concatenated without removing overlaps
        // or duplicates.
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations { isFoldingSupported(file, it) }
        if (servers.isEmpty()) return emptyArray()

        val settings = CodeFoldingSettings.getInstance()
        val scope = root.textRange
        val node = root.node
        // Blocks this background thread until all servers have answered, one after another in list
        // order.
        return runBlockingCancellable {
            servers.flatMap { server ->
                val params = FoldingRangeRequestParams(DocumentUris.asIdentifier(server.uriFromClient(file)))
                val ranges = server.withServer { it.textDocumentService.foldingRange(params) }
                ranges.mapNotNull { toFoldingDescriptor(it, server, settings, node, document, scope) }
            }.toTypedArray()
        }
    }

    private fun isFoldingSupported(file: VirtualFile?, server: LanguageServerConfiguration<*>) =
        server.isSupported(file, ServerFeatures.TextDocument.folding, ClientFeatures.TextDocument.folding)

    private fun toFoldingDescriptor(
        range: FoldingRange,
        server: LanguageServerConfiguration<*>,
        settings: CodeFoldingSettings,
        root: ASTNode,
        document: Document,
        scope: TextRange,
    ): FoldingDescriptor? {
        val customization = server.descriptor.clientCustomization.foldingSupport
        // This runs before any offset is computed, so the offsets, the placeholder and the
        // collapse state all see the range as preProcess leaves it.
        customization.preProcess(range)

        // A missing character means the end of the line.
        fun toOffset(line: Int, char: Int?) =
            if (char == null) document.getLineEndOffset(line) else server.positionEncoding.positionToOffset(document, line, char)

        val start = toOffset(range.startLine, range.startCharacter)
        val end = toOffset(range.endLine, range.endCharacter)
        // A range whose start and end resolve to the same offset, for example a single-line range
        // from character 5 to 5, is rejected, as is any range reaching past the root element.
        if (end <= start || !scope.containsRange(start, end)) {
            server.logger.warn(logPrefix + range)
            return null
        }

        // Every region is anchored to the root node with no folding group and no dependencies, so
        // regions fold independently.
        return FoldingDescriptor(
            root,
            TextRange(start, end),
            null,
            customization.getPlaceholderText(settings, range),
            customization.isCollapseByDefault(settings, range),
            emptySet(),
        )
    }
}
