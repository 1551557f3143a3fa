/*
 * Collects inlay hints for the whole document from each configured language server and hands those
 * of the collector's kind to the sink. For each configuration it builds a request covering the
 * full text, loads the hints through the cache manager under a key of cache name, URI, range and
 * kind, and lets the collector create each inlay. Cancellation is checked before the loop and
 * before each hint.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.cache.LanguageServerCacheManager
import dev.j_a.ide.lsp.api.positionEncoding.textRangeToRange
import dev.j_a.ide.lsp.api.uri.DocumentUris

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import org.eclipse.lsp4j.InlayHintParams

internal class CollectInlayHintsCoroutine(
    private val document: Document,
    private val configurations: Collection<LanguageServerConfiguration<*>>,
    private val file: VirtualFile,
    private val collector: LanguageServerInlayHintsCollector,
    private val project: Project,
    private val sink: InlayTreeSink
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.ensureActive()
        // The range spans offset 0 to the text length, so one request per server covers the whole
        // document.
        val range = TextRange(0, document.textLength)
        for (configuration in configurations) {
            val uri = configuration.uriFromClient(file)
            val params = InlayHintParams(
                DocumentUris.asIdentifier(uri),
                textRangeToRange(configuration.positionEncoding, document, range)
            )
            val key = LanguageServerCacheManager.key(
                collector.cacheName, uri, range, collector.inlayKind
            )

            // The lambda sends the request only when the cache has no entry for this key; a null
            // result skips this server.
            val inlayHints = LanguageServerCacheManager.getOrLoad(configuration, key) {
                InlayHintRequest(configuration, params).invoke()
            }
            inlayHints?.forEach { inlay ->
                scope.ensureActive()
                // Hints whose kind differs from the collector's are dropped here.
                if (inlay.kind == collector.inlayKind) {
                    collector.createInlay(project, sink, document, configuration, inlay)
                }
            }
        }
    }
}
