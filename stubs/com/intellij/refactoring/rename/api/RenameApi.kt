// Stand-in for the IntelliJ Platform symbol rename API: a rename target with its name validator, and the usages that
// the searchers plugin.xml registers find for it, each a range of a PSI file.
package com.intellij.refactoring.rename.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

interface RenameTarget {
    val targetName: String
    fun validator(): RenameValidator = RenameValidator { RenameValidationResult.ok() }
}

class RenameValidationResult private constructor(val message: String?) {
    companion object {
        @JvmStatic
        fun ok() = RenameValidationResult(null)
        @JvmStatic
        fun invalid(message: String) = RenameValidationResult(message)
    }
}

fun interface RenameValidator {
    fun validate(newName: String): RenameValidationResult
}

interface RenameUsage

interface PsiRenameUsage : RenameUsage {
    val file: PsiFile
    val range: TextRange
}

class RenameUsageSearchParameters(val project: Project, val target: RenameTarget)

interface RenameUsageSearcher {
    fun collectImmediateResults(parameters: RenameUsageSearchParameters): Collection<RenameUsage>

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<RenameUsageSearcher>("com.intellij.renameUsageSearcher")
    }
}
