/*
 * Finds, starts and restarts a project's language servers. Each project has its own manager
 * service, and the companion's helpers go through every open project to collect or look up
 * configurations across the IDE. LanguageServerManagerListener receives life-cycle events on its
 * message-bus TOPIC. All its methods have empty bodies, so a listener overrides only the events it
 * needs.
 */
package dev.j_a.ide.lsp.api

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.CoroutineScope

/** The language servers of a project. */
interface LanguageServerManager {
    /** The running servers. */
    fun serverConfigurations(): Collection<LanguageServerConfiguration<*>>

    /**
     * Returns a list of the matching running configurations. It is empty when none match.
     */
    fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>>

    fun findServerConfiguration(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>?

    /** Starts the server of [descriptor] unless it runs already. */
    fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>)

    /** Stops the server and starts it again, in the background. */
    fun ensureServerRestart(configuration: LanguageServerConfiguration<*>)

    companion object {
        // The !! throws when the project has no LanguageServerManager service registered.
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)!!

        // Concatenates each open project's servers, in the order that ProjectManager lists the
        // projects.
        fun allProjectServerConfigurations(): Collection<LanguageServerConfiguration<*>> =
            ProjectManager.getInstance().openProjects.flatMap { getInstance(it).serverConfigurations() }

        // Returns the configuration from the first open project whose manager knows the id, or
        // null when no project knows it.
        fun findServerConfigurationAnyProject(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>? =
            ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { getInstance(it).findServerConfiguration(id) }
    }
}

/** Hears of the life cycle of a project's language servers. */
interface LanguageServerManagerListener {
    /**
     * Gets the descriptor and a string id instead of a LanguageServerConfiguration, together with
     * the scope and Gson in use.
     */
    fun beforeServerInitialized(descriptor: LanguageServerDescriptor<*>, id: String, scope: CoroutineScope, gson: Gson) {}
    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}
    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}
    fun serverTerminated(descriptor: LanguageServerDescriptor<*>, id: String) {}
    fun serverCrashed(descriptor: LanguageServerDescriptor<*>, id: String) {}
    /**
     * attempt is passed through as given, so a listener can tell repeated start failures of one
     * descriptor apart.
     */
    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, error: Throwable) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("language server manager", LanguageServerManagerListener::class.java)
    }
}
