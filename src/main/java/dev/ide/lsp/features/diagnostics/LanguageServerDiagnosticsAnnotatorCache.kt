/*
 * Keeps diagnostics with their code actions per language server configuration, keyed by document
 * URI without version. update stores the latest entry in a concurrent soft map created on first
 * use; get returns it only for the exact requested version, otherwise null.
 */
package dev.ide.lsp.features.diagnostics

import com.intellij.util.containers.ContainerUtil

import dev.j_a.ide.lsp.PluginKey
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUris

import java.util.concurrent.ConcurrentMap

import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

object LanguageServerDiagnosticsAnnotatorCache {
    private val diagnosticsKey =
        PluginKey.create<ConcurrentMap<TextDocumentIdentifier, DiagnosticsWithCodeActions>>("")

    @JvmStatic
    fun get(
        configuration: LanguageServerConfiguration<*>,
        documentIdentifier: VersionedTextDocumentIdentifier,
    ): DiagnosticsWithCodeActions? {
        // No map means nothing was ever stored for this configuration.
        val map = configuration.getUserData(diagnosticsKey) ?: return null
        val data = map[DocumentUris.withoutVersion(documentIdentifier)] ?: return null

        // Cached data is only valid for the exact document version it was computed for
        return data.takeIf { it.documentIdentifier == documentIdentifier }
    }

    @JvmStatic
    fun update(configuration: LanguageServerConfiguration<*>, data: DiagnosticsWithCodeActions) {
        // putUserDataIfAbsent returns whichever map is already stored when threads race, so all
        // writers share one map.
        val cache = configuration.getUserData(diagnosticsKey)
            ?: configuration.putUserDataIfAbsent(
                diagnosticsKey,
                ContainerUtil.createConcurrentSoftMap<TextDocumentIdentifier, DiagnosticsWithCodeActions>()
            )
        // Keying without the version makes each new version replace the older entry.
        cache[DocumentUris.withoutVersion(data.documentIdentifier)] = data
    }
}
