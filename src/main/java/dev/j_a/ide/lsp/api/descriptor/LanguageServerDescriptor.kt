package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import dev.ide.lsp.impl.ClientCapabilitiesFactory
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.customization.LanguageServerClientCustomization
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Says how to start a language server, which files it serves and how the client behaves towards it. A plugin
 * subclasses it; the plainest server is a process whose standard input and output carry LSP.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(
    val project: Project,
    val serverSupport: LanguageServerSupport,
) {
    /** The server's name in the IDE. */
    abstract val name: String

    /** Whether the server serves [file]. */
    abstract fun isSupported(file: VirtualFile): Boolean

    /** The command line of the server process. */
    abstract fun createCommandLine(): List<String>

    /** Starts the server process in the project's folder. */
    open fun startProcess(): Process =
        ProcessBuilder(createCommandLine()).directory(project.basePath?.let(::File)).start()

    /** The interface of the server's requests, [LanguageServer] unless it has its own. */
    @Suppress("UNCHECKED_CAST")
    open val serverInterface: Class<T> get() = LanguageServer::class.java as Class<T>

    /** The language id of a document opened on the server. */
    open fun getLanguageId(file: VirtualFile): String = file.extension ?: "plaintext"

    /**
     * Sent as initializationOptions in initialize; null sends none.
     */
    open val initializationOptions: Any? get() = null

    /**
     * Override to change what the client declares; the ClientFeatures checks read these
     * capabilities.
     */
    open fun createClientCapabilities(): ClientCapabilities = ClientCapabilitiesFactory.createClientCapabilities()

    open val clientCustomization: LanguageServerClientCustomization = LanguageServerClientCustomization()
    open val clientConfiguration: LanguageServerClientConfiguration = LanguageServerClientConfiguration()
    open val uriMappingSupport: LanguageServerUriMappingSupport = LanguageServerUriMappingSupport()
    /**
     * By default the folders are all content roots.
     */
    open val workspaceFolders: LanguageServerWorkspaceFolders = LanguageServerWorkspaceFolders()

    /**
     * The name is what shows wherever the descriptor is printed, as in logs.
     */
    override fun toString() = name
}

/** The settings the client gives the server through `workspace/configuration` and `didChangeConfiguration`. */
open class LanguageServerClientConfiguration(settings: JsonObject = JsonObject()) {
    /**
     * A copy-on-write list lets listeners be added or removed while the settings are being
     * announced.
     */
    private val listeners = CopyOnWriteArrayList<(Any?) -> Unit>()

    var settings: JsonObject = settings
        set(value) {
            // Set before the listeners run, so a listener reading [settings] sees the new value.
            field = value
            // Listeners run on the assigning thread, in the order they were added.
            listeners.forEach { it(value) }
        }

    /** The value of the item's dotted section, the whole settings without one, JSON null when missing. */
    open fun getConfigurationValue(item: ConfigurationItem): Any {
        var value: JsonElement = settings
        // Empty parts are dropped: "a..b" reads a.b, and an empty or null section returns all
        // settings.
        for (part in item.section?.split('.').orEmpty().filter { it.isNotEmpty() }) {
            // Example: section "x.y" on {"x":{"y":1}} gives 1; on {"x":2} it gives JSON null,
            // since 2 is no object.
            value = (value as? JsonObject)?.get(part) ?: return JsonNull.INSTANCE
        }
        return value
    }

    fun addConfigurationListener(parentDisposable: Disposable, listener: (Any?) -> Unit) {
        listeners.add(listener)
        // The listener stays registered until [parentDisposable] is disposed.
        Disposer.register(parentDisposable, object : Disposable { override fun dispose() { listeners.remove(listener) } })
    }
}

/** Maps URIs between the IDE and a server that sees the files elsewhere; the default maps nothing. */
open class LanguageServerUriMappingSupport {
    /**
     * Both directions return their input unchanged, so the server sees the IDE's own URIs.
     */
    open fun toServerUri(clientUri: String, workspaceFolders: LanguageServerWorkspaceFolders): String = clientUri
    open fun fromServerUri(serverUri: String, workspaceFolders: LanguageServerWorkspaceFolders): String = serverUri
}

/** The folders the server works on: the project's folder by default. */
open class LanguageServerWorkspaceFolders {
    /** Whether the folders follow the project's content roots. */
    open val dependsOnContentRoots: Boolean get() = true

    /**
     * Several folders when the project has several content roots; none when it has none.
     */
    open fun findWorkspaceFolders(project: Project): Collection<VirtualFile> = ProjectRootManager.getInstance(project).contentRoots.toList()
}

/** Hears the log messages and traces of the project's servers, each with the descriptor of the server that sent it. */
interface LanguageServerLogMessageListener {
    /**
     * Empty defaults; override only what is needed.
     */
    fun logMessage(descriptor: LanguageServerDescriptor<*>, params: MessageParams) {}
    fun logTraceMessage(descriptor: LanguageServerDescriptor<*>, params: LogTraceParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("language server log", LanguageServerLogMessageListener::class.java)
    }
}
