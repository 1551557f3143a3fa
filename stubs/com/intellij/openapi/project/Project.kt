// Stand-in for the IntelliJ Platform projects: a project is a folder on disk with its own services and
// message bus; opening it runs the startup activities of plugin.xml, closing it disposes its services.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

interface Project : ComponentManager, UserDataHolder {
    val name: String
    val basePath: String?
    val isOpen: Boolean
    val isDefault: Boolean get() = false
    val locationHash: String get() = name
}

class ProjectImpl internal constructor(private val path: Path) :
    ComponentManagerImpl("project", ApplicationManager.getApplication().messageBus), Project {
    override val name: String = path.fileName.toString()
    override val basePath: String = path.toString()
    override val isOpen: Boolean get() = !isDisposed
    override fun toString() = "Project($name)"
}

interface ProjectManagerListener {
    fun projectOpened(project: Project) {}
    fun projectClosing(project: Project) {}
    fun projectClosed(project: Project) {}
}

class ProjectManager {
    private val projects = CopyOnWriteArrayList<Project>()
    val openProjects: Array<Project> get() = projects.toTypedArray()

    /** Opens [path] as a project and runs the startup activities that plugin.xml registers. */
    fun loadAndOpenProject(path: String): Project {
        val dir = Path.of(path).toAbsolutePath().normalize()
        LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.toString())
        val project = ProjectImpl(dir)
        projects.add(project)
        ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).projectOpened(project)
        for (activity in PluginXml.extensions("com.intellij.postStartupActivity")) {
            val instance = PluginXml.instantiate(activity["implementation"]!!) as ProjectActivity
            // Here the activities run one after another on the calling thread before the project
            // is returned, while IntelliJ runs them in the background after opening.
            runBlocking { instance.execute(project) }
        }
        return project
    }

    fun closeAndDispose(project: Project): Boolean {
        val bus = ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC)
        bus.projectClosing(project)
        projects.remove(project)
        Disposer.dispose(project)
        bus.projectClosed(project)
        // This always succeeds here; IntelliJ can return false when closing the project is
        // refused.
        return true
    }

    companion object {
        @JvmField
        val TOPIC = Topic.create("project manager", ProjectManagerListener::class.java)
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

interface DumbAware

abstract class DumbAwareAction : AnAction(), DumbAware
