// Stand-in for the IntelliJ Platform syntax tree nodes: the node of a PSI element.
package com.intellij.lang

import com.intellij.psi.PsiElement

class ASTNode(val psi: PsiElement)
