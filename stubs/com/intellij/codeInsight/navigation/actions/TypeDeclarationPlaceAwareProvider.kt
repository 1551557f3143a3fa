// Stand-in for the IntelliJ Platform: the type declarations of a PSI element, for Go to Type Declaration.
package com.intellij.codeInsight.navigation.actions

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

interface TypeDeclarationPlaceAwareProvider {
    fun getSymbolTypeDeclarations(symbol: PsiElement): Array<PsiElement?>?
    fun getSymbolTypeDeclarations(symbol: PsiElement, editor: Editor?, offset: Int): Array<PsiElement?>?
}
