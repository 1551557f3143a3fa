// Stand-in for the IntelliJ Platform in-place rename: the usages of a target are edited together in the editor. The
// name the user types is `Messages.input`'s answer; once the target's validator accepts it, every usage is replaced
// in one command.
package com.intellij.refactoring.rename.inplace

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.rename.api.PsiRenameUsage
import com.intellij.refactoring.rename.api.RenameTarget
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters
import com.intellij.refactoring.rename.api.RenameUsageSearcher

fun inplaceRename(project: Project, editor: Editor, target: RenameTarget): Boolean {
    val parameters = RenameUsageSearchParameters(project, target)
    val usages = RenameUsageSearcher.EP_NAME.extensionList.flatMap { it.collectImmediateResults(parameters) }.filterIsInstance<PsiRenameUsage>()
    println("[in-place rename] ${target.targetName} at " + usages.joinToString { it.range.toString() })
    val newName = Messages.input("in-place rename", target.targetName) ?: return false
    target.validator().validate(newName).message?.let {
        println("[in-place rename] $newName: $it")
        return false
    }
    WriteCommandAction.runWriteCommandAction(project, "Rename", null, {
        for (usage in usages.sortedByDescending { it.range.startOffset }) {
            usage.file.fileDocument.replaceString(usage.range.startOffset, usage.range.endOffset, newName)
        }
    })
    return true
}
