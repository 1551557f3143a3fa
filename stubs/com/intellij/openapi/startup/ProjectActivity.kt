// Stand-in for the IntelliJ Platform startup activities, run when a project is opened.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
