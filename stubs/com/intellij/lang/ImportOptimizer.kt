// Stand-in for the IntelliJ Platform import optimizers: Optimize Imports asks each registered one that supports the
// file to process it in the background, then runs the returned runnable in a write command on the EDT.
package com.intellij.lang

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

interface ImportOptimizer {
    fun supports(file: PsiFile): Boolean
    fun processFile(file: PsiFile): Runnable

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<ImportOptimizer>("com.intellij.lang.importOptimizer")
    }
}
