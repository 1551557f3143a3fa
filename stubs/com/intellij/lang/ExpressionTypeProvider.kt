// Stand-in for the IntelliJ Platform type info providers (extension point codeInsight.typeInfo): the expressions
// at an element and the hint of one.
package com.intellij.lang

import com.intellij.psi.PsiElement

abstract class ExpressionTypeProvider<T : PsiElement> {
    abstract fun getInformationHint(element: T): String
    abstract fun getErrorHint(): String
    abstract fun getExpressionsAt(elementAt: PsiElement): List<T>
}
