package dev.j_a.ide.lsp.api

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * A plugin's support for a language server. It is told of each file that is opened and decides, with the
 * [LanguageServerStarter], which servers to start for it.
 */
abstract class LanguageServerSupport {
    /**
     * javaClass is the subclass, so each plugin logs under its own category.
     */
    open val logger: Logger = Logger.getInstance(javaClass)

    /**
     * Called once per opened file; [serverStarter] skips servers that already run.
     */
    abstract fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter)
}

/** Starts the servers a [LanguageServerSupport] asks for. */
interface LanguageServerStarter {
    /** Starts the server of [descriptor] unless it runs already. */
    fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>)
}
