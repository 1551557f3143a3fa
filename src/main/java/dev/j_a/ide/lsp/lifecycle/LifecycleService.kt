package dev.j_a.ide.lsp.lifecycle

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Owns the coroutine scope of the library's work for a project; it ends when the project closes. */
@Service(Service.Level.PROJECT)
class LifecycleService(project: Project) : Disposable {
    /**
     * With SupervisorJob, a failed coroutine cancels neither its siblings nor the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Cancels every coroutine still running in the scope when the project is disposed.
     */
    override fun dispose() = scope.cancel()

    companion object {
        fun projectScope(project: Project): CoroutineScope = project.getService(LifecycleService::class.java)!!.scope
    }
}
