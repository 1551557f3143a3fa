/*
 * Loads and caches semantic tokens per server and file. loadSemanticTokens asks every server of
 * the file that advertises semantic tokens and concatenates their tokens. For each server, load
 * checks the cache against the document version and the server's modification count, chooses a
 * delta or a full request, and rebuilds the raw integer array. It then decodes that array against
 * the legend under a read action and stores both forms in a map shared by all callers.
 */
package dev.ide.lsp.features.semanticToken

import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.SemanticTokensEdit
import org.eclipse.lsp4j.SemanticTokensLegend
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads the semantic tokens of files: `textDocument/semanticTokens/full` first, then, where the server offers it,
 * `.../full/delta` applied to the previous result. A result stays valid while the document and the server's
 * modification count (raised by refresh requests) stay the same.
 */
@Service(Service.Level.PROJECT)
class SemanticTokensService(private val project: Project) {
    /**
     * Keeps the raw data beside the decoded tokens because delta edits index into the raw integer
     * array, not into the token list.
     */
    private class Loaded(val version: Int, val modificationCount: Long, val resultId: String?, val data: List<Int>, val tokens: List<SemanticToken>)

    /**
     * Keyed by server id and file; nothing in this class removes entries, and a newer load for the
     * same pair replaces the old one.
     */
    private val loaded = ConcurrentHashMap<Pair<LanguageServerConfigurationId, VirtualFile>, Loaded>()

    suspend fun loadSemanticTokens(file: VirtualFile, document: Document): SemanticTokensResult? {
        val servers = LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.isSupported(file, ServerFeatures.TextDocument.semanticTokens, null) }
        /**
         * Returns null rather than an empty result, which tells the caller that no server handles
         * semantic tokens for this file.
         */
        if (servers.isEmpty()) return null
        return SemanticTokensResult(servers.flatMap { load(it, file, document) })
    }

    private suspend fun load(configuration: LanguageServerConfiguration<*>, file: VirtualFile, document: Document): List<SemanticToken> {
        // The null client feature means only the server side is checked; a server without the
        // option contributes no tokens.
        val options = configuration.getValueIfSupported(file, ServerFeatures.TextDocument.semanticTokens, null) ?: return emptyList()
        val version = readAction { DocumentUris.lspVersionOf(document) }
        val modificationCount = configuration.modificationCount
        val key = configuration.id to file
        val previous = loaded[key]
        // Either a new document version or a changed modification count forces a new request, even
        // when the other one is unchanged.
        if (previous != null && previous.version == version && previous.modificationCount == modificationCount) return previous.tokens
        val identifier = DocumentUris.asIdentifier(configuration.uriFromClient(file))
        val previousResultId = previous?.resultId
        // A delta is requested only when a previous resultId exists and the full option is the
        // object form with delta set to true; a plain boolean full option always leads to a full
        // request.
        val (resultId, data) = if (previousResultId != null && options.full?.let { it.isRight && it.right.delta == true } == true) {
            val response = configuration.sendRequestAsync(SemanticTokensDeltaRequest(identifier, previousResultId)::request)
            // The server may answer a delta request with a complete token set on the left instead
            // of edits, and then that data replaces the old array outright.
            if (response.isLeft) response.left.resultId to response.left.data
            else response.right.resultId to applyEdits(previous.data, response.right.edits)
        } else {
            configuration.sendRequestAsync(SemanticTokensRequest(identifier)::request).let { it.resultId to it.data }
        }
        // Decoding reads the document to turn positions into offsets, so it needs a read action.
        val tokens = readAction { decode(configuration, document, options.legend, data) }
        loaded[key] = Loaded(version, modificationCount, resultId, data, tokens)
        return tokens
    }

    /**
     * Edits are applied from the highest start downwards, so each splice leaves the indices of
     * lower edits valid. Example: data 1,2,3,4,5 with edits (start 1, delete 1, data 9) and (start
     * 3, delete 2, no data); the edit at 3 gives 1,2,3, then the edit at 1 gives 1,9,3.
     */
    private fun applyEdits(data: List<Int>, edits: List<SemanticTokensEdit>): List<Int> {
        val result = data.toMutableList()
        for (edit in edits.sortedByDescending { it.start }) {
            result.subList(edit.start, edit.start + edit.deleteCount).clear()
            // Null edit data means the edit only deletes.
            result.addAll(edit.start, edit.data.orEmpty())
        }
        return result
    }

    /** Each token is five numbers: line and start relative to the previous token, length, type and modifier bits. */
    private fun decode(configuration: LanguageServerConfiguration<*>, document: Document, legend: SemanticTokensLegend, data: List<Int>): List<SemanticToken> {
        var line = 0
        var start = 0
        return data.chunked(5).map { (deltaLine, deltaStart, length, type, modifiers) ->
            start = if (deltaLine == 0) start + deltaStart else deltaStart
            line += deltaLine
            // Line and character are measured in the server's position encoding units and become
            // document offsets through that encoding.
            val startOffset = configuration.positionEncoding.positionToOffset(document, line, start)
            // The type index is looked up directly in legend.tokenTypes. Modifier bit i selects
            // legend.tokenModifiers[i], so a modifiers value of 5 (bits 0 and 2) yields the first
            // and third modifier names.
            SemanticToken(
                TextRange(startOffset, configuration.positionEncoding.positionToOffset(document, line, start + length)),
                legend.tokenTypes[type],
                legend.tokenModifiers.filterIndexed { bit, _ -> modifiers shr bit and 1 == 1 },
            )
        }
    }

    companion object {
        /**
         * The platform creates this project-level service, and the non-null assertion expects it
         * to be registered.
         */
        fun getInstance(project: Project): SemanticTokensService = project.getService(SemanticTokensService::class.java)!!
    }
}
