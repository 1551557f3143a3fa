// Stand-in for the IntelliJ Platform file location of navigation popups: the file's path in the project.
package com.intellij.codeInsight.navigation

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.TextWithIcon

fun fileLocation(project: Project, file: VirtualFile): TextWithIcon? =
    TextWithIcon(project.guessProjectDir()?.let { VfsUtilCore.getRelativePath(file, it) } ?: file.path, null)
