// Stand-in for the IntelliJ Platform modal progress: prints its title and blocks the caller until the action ends;
// on the EDT, EDT tasks keep running meanwhile.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalEdt
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    println("[progress] $title")
    return if (ApplicationManager.getApplication().isDispatchThread) ModalEdt.runModal(action) else runBlocking(block = action)
}
