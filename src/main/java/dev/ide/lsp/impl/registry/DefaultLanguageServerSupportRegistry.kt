/*
 * Keeps one application-wide list of language server supports and tells projects about them. The
 * first registration of a support is broadcast on TOPIC to every open project. A later call with
 * prepare set hands each file already open in that project to the support, once per project.
 * LanguageServerSupportStateService loads the declared supports once per project without preparing
 * them, and PrepareSupportCoroutine asks for preparation.
 */
package dev.ide.lsp.impl.registry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.messages.Topic
import dev.ide.lsp.impl.LanguageServerStarterImpl
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** Hears of the supports registered with the application, in each project. */
interface LanguageServerSupportRegistry2 {
    fun onRegistered(support: LanguageServerSupport)
    fun onUnregistered(support: LanguageServerSupport)

    companion object {
        @JvmField
        val TOPIC = Topic.create("language server supports", LanguageServerSupportRegistry2::class.java)
    }
}

/** The application's supports; each open project hears of a new one and prepares it. */
class DefaultLanguageServerSupportRegistry : LanguageServerSupportRegistry {
    /**
     * addIfAbsent makes each support register once, however many projects register it.
     */
    val registered = CopyOnWriteArrayList<LanguageServerSupport>()

    override suspend fun registerAndPrepareIfNeeded(project: Project, support: LanguageServerSupport, prepare: Boolean) {
        // A first registration only broadcasts; preparation comes from a later call for the same
        // support.
        if (registered.addIfAbsent(support)) {
            ProjectManager.getInstance().openProjects.forEach { it.messageBus.syncPublisher(LanguageServerSupportRegistry2.TOPIC).onRegistered(support) }
        } else if (prepare && LanguageServerSupportStateService.getInstance(project).markPrepared(support)) {
            for (file in FileEditorManager.getInstance(project).openFiles) {
                // Each file gets a new starter bound to this project and support.
                support.fileOpened(project, file, LanguageServerStarterImpl(project, support))
            }
        }
    }

    companion object {
        /**
         * Throws a cast error if the registered service is another implementation.
         */
        val instance: DefaultLanguageServerSupportRegistry
            get() = ApplicationManager.getApplication().getService(LanguageServerSupportRegistry::class.java) as DefaultLanguageServerSupportRegistry
    }
}

/**
 * What a project knows of the supports: the ones that plugin.xml declares are loaded once, and each support is
 * told of the files already open only once.
 */
class LanguageServerSupportStateService(private val project: Project) {
    private val loaded = AtomicBoolean()
    private val prepared = ConcurrentHashMap.newKeySet<LanguageServerSupport>()

    fun markPrepared(support: LanguageServerSupport): Boolean = prepared.add(support)

    suspend fun ensureLoaded() {
        // compareAndSet lets exactly one caller load, even when several run at once.
        if (!loaded.compareAndSet(false, true)) return
        for (support in SUPPORTS.extensionList) {
            // prepare is false, so loading registers supports without handing them open files.
            LanguageServerSupportRegistry.getInstance().registerAndPrepareIfNeeded(project, support, false)
        }
    }

    companion object {
        private val SUPPORTS = ExtensionPointName<LanguageServerSupport>("dev.j_a.ide.lsp.serverSupport")

        fun getInstance(project: Project): LanguageServerSupportStateService = StateServiceAccessor.getStateService(project)
    }
}

internal class PrepareSupportCoroutine(private val project: Project, private val support: LanguageServerSupport) {
    suspend operator fun invoke() =
        LanguageServerSupportRegistry.getInstance().registerAndPrepareIfNeeded(project, support, true)
}
