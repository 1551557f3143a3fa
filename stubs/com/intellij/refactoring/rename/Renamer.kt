// Stand-in for the IntelliJ Platform Rename action's renamers: the factories plugin.xml registers give the renamers
// for the action's data context; the action runs the chosen one on the EDT.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

interface Renamer {
    fun getPresentableText(): String
    fun performRename()
}

interface RenamerFactory {
    fun createRenamers(dataContext: DataContext): Collection<Renamer>

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<RenamerFactory>("com.intellij.renamerFactory")
    }
}
