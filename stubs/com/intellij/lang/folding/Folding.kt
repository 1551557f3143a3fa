// Stand-in for the IntelliJ Platform folding: a builder gives the fold regions of a file, each a range with its
// placeholder and whether it starts collapsed.
package com.intellij.lang.folding

import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class FoldingGroup

class FoldingDescriptor(
    val element: ASTNode,
    val range: TextRange,
    val group: FoldingGroup?,
    val placeholderText: String?,
    val collapsedByDefault: Boolean?,
    val dependencies: Set<Any>,
)

abstract class FoldingBuilderEx {
    abstract fun buildFoldRegions(root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor>
    abstract fun getPlaceholderText(node: ASTNode): String?
    abstract fun isCollapsedByDefault(node: ASTNode): Boolean
}
