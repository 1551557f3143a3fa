// Stand-in for the IntelliJ Platform structure view factories (extension point lang.psiStructureViewFactory).
package com.intellij.lang

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.psi.PsiFile

interface PsiStructureViewFactory {
    fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder?
}
