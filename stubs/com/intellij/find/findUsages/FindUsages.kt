// Stand-in for the IntelliJ Platform classic Find Usages: a handler made by a factory processes the usages of a
// PSI element; a usage target wraps the element found at the caret.
package com.intellij.find.findUsages

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageTarget
import com.intellij.util.Processor

class FindUsagesOptions(val project: Project)

abstract class FindUsagesHandler(val psiElement: PsiElement) {
    val project: Project get() = psiElement.project

    abstract fun processElementUsages(element: PsiElement, processor: Processor<in UsageInfo>, options: FindUsagesOptions): Boolean
}

abstract class FindUsagesHandlerFactory {
    abstract fun canFindUsages(element: PsiElement): Boolean
    abstract fun createFindUsagesHandler(element: PsiElement, forHighlightUsages: Boolean): FindUsagesHandler?
}

class PsiElement2UsageTargetAdapter(val element: PsiElement, forceFindUsagesDialog: Boolean) : UsageTarget
