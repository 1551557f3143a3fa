/*
 * Collects language server inlay hints for a whole file. collectHintsForFile finds the servers
 * that support inlay hints for the file. It then blocks cancellably while
 * CollectInlayHintsCoroutine runs over them, receiving this collector, the document and the sink.
 * createInlay turns one hint into a presentation: it resolves a missing tooltip when the server
 * allows it, flattens the label, converts the position and adds the text to the sink.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.OwnBypassCollector
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintKind

/** Collects the server's inlay hints of one [inlayKind] (null: hints without a kind) for a whole file. */
class LanguageServerInlayHintsCollector(val inlayKind: InlayHintKind?) : OwnBypassCollector {
    val cacheName = "inlayHints"

    override fun collectHintsForFile(file: PsiFile, sink: InlayTreeSink) {
        // A file without a virtual file cannot be sent to a server, so no hints are collected.
        val virtualFile = file.virtualFile ?: return
        val configurations = LanguageServerManager.getInstance(file.project)
            .findServerConfigurations { it.isSupported(virtualFile, ServerFeatures.TextDocument.inlayHint, null) }
        runBlockingCancellable { CollectInlayHintsCoroutine(file.fileDocument, configurations, virtualFile, this@LanguageServerInlayHintsCollector, file.project, sink)(this) }
    }

    /** Adds the hint's label at its position; its tooltip is resolved from the server when it has none and the server can. */
    suspend fun createInlay(project: Project, sink: InlayTreeSink, document: Document, configuration: LanguageServerConfiguration<*>, hint: InlayHint) {
        // The server's inlay hint options are read with no file; only an explicit resolveProvider
        // of true allows resolving.
        val canResolve = configuration.getValueIfSupported(null, ServerFeatures.TextDocument.inlayHint, null)?.resolveProvider == true
        // A tooltip is resolved only when the hint has none and the server can resolve. A
        // MarkupContent tooltip is shown as its raw value, without rendering.
        val tooltip = (if (hint.tooltip == null && canResolve) configuration.sendRequestAsync(ResolveInlayHintCall(hint)::invoke).tooltip else hint.tooltip)
            ?.let { if (it.isLeft) it.left else it.right.value }
        // Label parts are joined with no separator; for example, the parts ": " and "Int" give ":
        // Int".
        val label = if (hint.label.isLeft) hint.label.left else hint.label.right.joinToString("") { it.value }
        // The hint position is in the server's units, so it is converted with that server's
        // position encoding.
        val offset = configuration.positionEncoding.positionToOffset(document, hint.position)
        // A hint with right padding is tied to the text after it; any other hint is tied to the
        // text before it.
        sink.addPresentation(InlineInlayPosition(offset, relatedToPrevious = hint.paddingRight != true), tooltip, hasBackground = true) {
            // Padding is shown as one space on each flagged side, so a hint "x:" with both flags
            // set is shown as " x: ".
            text((if (hint.paddingLeft == true) " " else "") + label + (if (hint.paddingRight == true) " " else ""))
        }
    }
}
