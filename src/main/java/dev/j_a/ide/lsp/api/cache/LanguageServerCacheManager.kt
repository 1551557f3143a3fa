package dev.j_a.ide.lsp.api.cache

import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.findDocument
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.util.concurrent.ConcurrentHashMap

/** Names a cached result of a server: what was asked ([name]) and for what ([parts]). */
data class CacheKey(val name: String, val parts: List<Any?>)

/**
 * Results of a server, kept per configuration while the server asks for no refresh and the documents named in
 * the key stay unchanged.
 */
object LanguageServerCacheManager {
    private class Entry(val stamp: List<Long>, val value: Any)

    private val CACHE = Key.create<ConcurrentHashMap<CacheKey, Entry>>("language server results")

    fun key(name: String, vararg parts: Any?): CacheKey = CacheKey(name, parts.toList())

    /**
     * putUserDataIfAbsent keeps a single map per configuration even when callers race.
     */
    private fun cache(configuration: LanguageServerConfiguration<*>) = configuration.putUserDataIfAbsent(CACHE, ConcurrentHashMap())

    /**
     * Example: count 3 and one DocumentUri whose document stamp is 17 give [3, 17]; a URI without
     * a document gives -1.
     */
    private fun stamp(configuration: LanguageServerConfiguration<*>, key: CacheKey): List<Long> =
        listOf(configuration.modificationCount) + key.parts.filterIsInstance<DocumentUri>()
            .map { configuration.findFile(it)?.findDocument()?.modificationStamp ?: -1 }

    fun getCached(configuration: LanguageServerConfiguration<*>, key: CacheKey): Any? =
        cache(configuration)[key]?.takeIf { it.stamp == stamp(configuration, key) }?.value

    suspend fun <T> getOrLoad(configuration: LanguageServerConfiguration<*>, key: CacheKey, loader: suspend () -> T?): T? {
        @Suppress("UNCHECKED_CAST")
        (getCached(configuration, key) as T?)?.let { return it }
        // Stamped before loading, so an edit or refresh during the load makes the stored entry
        // stale, not fresh.
        val stamp = stamp(configuration, key)
        // Null results are not stored and are loaded again next time.
        return loader()?.also { cache(configuration)[key] = Entry(stamp, it) }
    }
}
