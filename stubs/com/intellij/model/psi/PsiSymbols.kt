// Stand-in for the IntelliJ Platform PSI symbol model: the symbols an element declares, and the references an
// element makes implicitly, as their providers give them.
package com.intellij.model.psi

import com.intellij.model.Symbol
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface PsiSymbolDeclaration {
    fun getSymbol(): Symbol
}

interface PsiSymbolDeclarationProvider {
    fun getDeclarations(element: PsiElement, offsetInElement: Int): Collection<PsiSymbolDeclaration>
}

interface PsiSymbolReference {
    fun getElement(): PsiElement
    fun getRangeInElement(): TextRange
    fun resolveReference(): Collection<Symbol>
}

interface ImplicitReferenceProvider {
    fun getImplicitReference(element: PsiElement, offsetInElement: Int): PsiSymbolReference?
}
