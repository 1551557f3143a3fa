// Stand-in for the IntelliJ Platform code analysis daemon: a restart asks for the open editors to be analyzed again.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicInteger

@Service(Service.Level.PROJECT)
class DaemonCodeAnalyzer(val project: Project) {
    val restarts = AtomicInteger()

    fun restart() {
        restarts.incrementAndGet()
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)!!
    }
}
