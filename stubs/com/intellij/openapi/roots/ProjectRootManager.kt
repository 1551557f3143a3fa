// Stand-in for the IntelliJ Platform project roots: the content roots of a project (its folder at first); changing
// them tells ModuleRootListener.TOPIC.
package com.intellij.openapi.roots

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

class ModuleRootEvent(val project: Project, val isCausedByFileTypesChange: Boolean = false)

interface ModuleRootListener {
    fun beforeRootsChange(event: ModuleRootEvent) {}
    fun rootsChanged(event: ModuleRootEvent) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("project root changes", ModuleRootListener::class.java)
    }
}

@Service(Service.Level.PROJECT)
class ProjectRootManager(private val project: Project) {
    @Volatile
    var contentRoots: Array<VirtualFile> = listOfNotNull(project.guessProjectDir()).toTypedArray()
        private set

    /** Stand-in for editing the project's modules: sets the content roots and tells the listeners. */
    fun changeContentRoots(roots: List<VirtualFile>) {
        val publisher = project.messageBus.syncPublisher(ModuleRootListener.TOPIC)
        publisher.beforeRootsChange(ModuleRootEvent(project))
        contentRoots = roots.toTypedArray()
        publisher.rootsChanged(ModuleRootEvent(project))
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectRootManager = project.getService(ProjectRootManager::class.java)!!
    }
}
