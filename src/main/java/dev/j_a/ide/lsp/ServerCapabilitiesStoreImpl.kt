/*
 * register and unregister keep the dynamic registrations by id. get and find read them together
 * with the static capabilities, converting each registration's options into the class that the
 * request or feature names.
 */
package dev.j_a.ide.lsp

import com.google.gson.Gson
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.serverCapabilities.RegisteredOptions
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.api.uri.DocumentUriProvider
import dev.j_a.ide.lsp.api.uri.ParsedUri
import org.eclipse.lsp4j.DocumentFilter
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.Unregistration
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The capabilities of a server: the static ones of its `initialize` result and the registrations it made since.
 * Registration options are read with the server's [gson]; document selectors are matched against the server URI
 * of a file.
 */
class ServerCapabilitiesStoreImpl(private val gson: Gson, private val provider: DocumentUriProvider) : ServerCapabilitiesStore {
    /**
     * Null until it is set; until then only dynamic registrations count.
     */
    @Volatile
    var capabilities: ServerCapabilities? = null
    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun register(registration: Registration) {
        // A registration with an existing id replaces the earlier one.
        registrations[registration.id] = registration
    }

    override fun unregister(unregistration: Unregistration) {
        registrations.remove(unregistration.id)
    }

    /**
     * Options are converted through a JSON tree into the wanted class. Without options, a default
     * instance comes from the no-argument constructor, or null when that fails.
     */
    private fun <O> options(registration: Registration, optionsClass: Class<O>): O? = registration.registerOptions
        ?.let { gson.fromJson(gson.toJsonTree(it), optionsClass) }
        ?: runCatching { optionsClass.getDeclaredConstructor().newInstance() }.getOrNull()

    private fun dynamic(method: String) = registrations.values.filter { it.method == method }

    override fun <O : Any> get(request: ServerRequest<*, O>): RegisteredOptions<O> = RegisteredOptions(
        capabilities?.let(request.fromStatic),
        dynamic(request.method).mapNotNull { r -> options(r, request.optionsClass)?.let { r.id to it } }.toMap(),
    )

    /**
     * A non-null static value wins outright. Only otherwise is the first dynamic registration
     * taken that the feature accepts and whose selector matches the file.
     */
    override fun <V> find(owner: VirtualFile?, feature: ServerFeature<V>): V? =
        capabilities?.let(feature.fromStatic)
            ?: dynamic(feature.method).mapNotNull { options(it, feature.optionsClass) }
                .firstOrNull { feature.accepts(it) && selects(owner, it) }

    private fun selects(owner: VirtualFile?, options: Any?): Boolean {
        val selector = (options as? TextDocumentRegistrationOptions)?.documentSelector
        // With no file, or an empty selector, everything matches.
        if (owner == null || selector.isNullOrEmpty()) return true
        val uri = URI(provider.uriFromClient(owner).serverUri)
        return selector.any { matches(it, uri) }
    }

    private fun matches(filter: DocumentFilter, uri: URI): Boolean =
        (filter.scheme == null || filter.scheme == uri.scheme) &&
            (filter.pattern == null || uri.path != null && FileSystems.getDefault().getPathMatcher("glob:" + filter.pattern).matches(Path.of(ParsedUri(uri).filePath() ?: uri.path)))
}
