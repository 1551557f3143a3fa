/*
 * Highlights the document links that language servers report for a file, as silent reference-style
 * annotations in the editor. The first phase records only plain values (project, document LSP
 * version, PSI and virtual file, configuration ids), and the later phases work from that snapshot.
 * The document version is checked both before the server request and before annotating, so links
 * for outdated text are dropped.
 */
package dev.ide.lsp.features.documentLink

import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.util.EditorFileUtil

import org.eclipse.lsp4j.DocumentLinkParams
import org.eclipse.lsp4j.TextDocumentIdentifier

// Annotator for `textDocument/documentLink`.
//
// collectInformation: picks the language servers supporting document links for the
//   file and captures the document's LSP version.
// doAnnotate: requests the links in the background, skipped when the document
//   version changed since collection.
// apply: adds the link annotations only when the document version still matches
//   the version the links were requested for.
class DocumentLinkAnnotator : ExternalAnnotator<DocumentLinkAnnotatorInput, DocumentLinkAnnotatorData>(), DumbAware {
    /**
     * Returning null here produces no annotations: this happens when the editor has no project, no
     * virtual file can be found, or no configured server supports links for the file.
     */
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): DocumentLinkAnnotatorInput? {
        ThreadingAssertions.assertReadAccess()
        val project = editor.project ?: return null
        // When the PSI file has no virtual file, the one backing the editor is used instead.
        val virtualFile = file.virtualFile ?: EditorFileUtil.getVirtualFile(editor) ?: return null
        // Only the configuration ids travel to later phases, so apply looks each one up again and
        // skips any that can no longer be found.
        val configurations = LanguageServerManager.getInstance(project)
                .findServerConfigurations { it.isLinkSupported(virtualFile) }
        if (configurations.isEmpty()) return null
        return DocumentLinkAnnotatorInput(
            project,
            DocumentUris.lspVersionOf(file.fileDocument),
            file,
            virtualFile,
            configurations.map { it.id },
        )
    }

    override fun doAnnotate(collectedInfo: DocumentLinkAnnotatorInput?): DocumentLinkAnnotatorData? {
        if (!ApplicationManager.getApplication().isUnitTestMode) {
            // The blocking server request must not run while holding read access; the check is
            // relaxed in unit-test mode.
            ThreadingAssertions.assertNoReadAccess()
        }
        // Only the first four components are destructured, but the whole input, including the
        // configuration ids, is still handed to the collector.
        val (project, documentVersion, file, virtualFile) = collectedInfo ?: return null
        if (!virtualFile.isValid) return null
        val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return null
        val lspVersion = DocumentUris.lspVersionOf(document)
        // If the snapshot was taken at version 3 and an edit has moved the document to version 4,
        // no request is sent and null is returned.
        if (documentVersion != lspVersion) return null
        return runBlockingCancellable { DocumentLinkCollector(collectedInfo, virtualFile, lspVersion).collect() }
    }

    override fun apply(file: PsiFile, annotationResult: DocumentLinkAnnotatorData?, holder: AnnotationHolder) {
        ThreadingAssertions.assertReadAccess()
        val result = annotationResult ?: return
        val document: Document = file.fileDocument
        // Drop stale results: the document changed after the links were requested.
        if (DocumentUris.lspVersionOf(document) != result.documentVersion) return
        // Each entry pairs a configuration id with the links that server returned.
        result.data.forEach { (configurationId, links) ->
            val lsConfiguration = LanguageServerManager.getInstance(file.project)
                .findServerConfiguration(configurationId) ?: return@forEach
            // Read once per server, because whether tooltips are shown is decided per server
            // customization.
            val documentLinkSupport = lsConfiguration.descriptor.clientCustomization.documentLinkSupport
            links.forEach {
                // Convert the LSP range through the server's negotiated position encoding.
                val highlighterRange = rangeToTextRange(lsConfiguration.positionEncoding, document, it.range)
                holder
                    .newSilentAnnotation(HighlightInfoType.HIGHLIGHTED_REFERENCE_SEVERITY)
                    .range(highlighterRange)
                    .textAttributes(DefaultLanguageHighlighterColors.HIGHLIGHTED_REFERENCE)
                    .let { lspAnnotation ->
                        if (it.tooltip != null && documentLinkSupport.showTooltips()) {
                            lspAnnotation.tooltip(it.tooltip)
                        } else {
                            lspAnnotation
                        }
                    }.create()
            }
        }
    }

    /**
     * Passes both the server-side and client-side document-link features, so a file qualifies only
     * through configurations that pass that combined check.
     */
    private fun LanguageServerConfiguration<*>.isLinkSupported(file: VirtualFile) =
        isSupported(file, ServerFeatures.TextDocument.documentLink, ClientFeatures.TextDocument.documentLink)
}
