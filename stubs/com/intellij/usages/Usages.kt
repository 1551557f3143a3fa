// Stand-in for the IntelliJ Platform usage view: what a Find Usages at the caret searches for.
package com.intellij.usages

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface UsageTarget

interface UsageTargetProvider {
    fun getTargets(editor: Editor, file: PsiFile): Array<UsageTarget>?
}
