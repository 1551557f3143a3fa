// Stand-in for the IntelliJ Platform hierarchy views: a provider finds the target and creates a browser; changing
// the browser's view builds the tree structure of that view type, whose nodes are expanded by getChildElements.
package com.intellij.ide.hierarchy

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.psi.PsiElement
import java.awt.Color
import javax.swing.Icon

interface HierarchyProvider {
    fun getTarget(dataContext: DataContext): PsiElement?
    fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser
    fun browserActivated(hierarchyBrowser: HierarchyBrowser)
}

interface HierarchyBrowser

class NotImplementedHierarchyBrowser(val element: PsiElement) : HierarchyBrowser

abstract class HierarchyBrowserBaseEx(protected val myProject: Project, protected val element: PsiElement) : HierarchyBrowser {
    var currentViewType: String? = null
        private set
    var treeStructure: HierarchyTreeStructure? = null
        private set

    protected abstract fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure?

    fun changeView(typeName: String) {
        currentViewType = typeName
        treeStructure = createHierarchyTreeStructure(typeName, element)
    }
}

abstract class CallHierarchyBrowserBase(project: Project, method: PsiElement) : HierarchyBrowserBaseEx(project, method) {
    companion object {
        @JvmStatic fun getCallerType() = "Callers of {0}"
        @JvmStatic fun getCalleeType() = "Callees of {0}"
    }
}

abstract class TypeHierarchyBrowserBase(project: Project, element: PsiElement) : HierarchyBrowserBaseEx(project, element) {
    companion object {
        @JvmStatic fun getTypeHierarchyType() = "Class {0}"
        @JvmStatic fun getSubtypesHierarchyType() = "Subtypes of {0}"
        @JvmStatic fun getSupertypesHierarchyType() = "Supertypes of {0}"
    }
}

/**
 * parentDescriptor and isBase are dropped here, while the platform descriptor keeps them (its
 * parent descriptor and the base-node marking).
 */
abstract class HierarchyNodeDescriptor(val project: Project, parentDescriptor: HierarchyNodeDescriptor?, val psiElement: PsiElement?, isBase: Boolean) {
    protected var myHighlightedText = CompositeAppearance()
    protected var myColor: Color? = null
    var index = 0
    var icon: Icon? = null
        private set
    val element: Any get() = this
    val highlightedText: CompositeAppearance get() = myHighlightedText

    fun setIcon(icon: Icon?) { this.icon = icon }

    abstract fun update(): Boolean

    override fun toString() = myHighlightedText.text
}

abstract class HierarchyTreeStructure protected constructor(protected val myProject: Project, baseDescriptor: HierarchyNodeDescriptor) {
    protected var myBaseDescriptor: HierarchyNodeDescriptor = baseDescriptor
    val rootElement: Any get() = myBaseDescriptor

    protected fun setBaseElement(baseElement: HierarchyNodeDescriptor) { myBaseDescriptor = baseElement }

    protected abstract fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any>

    /** The children of a node, built (in the background in IntelliJ) and updated as the tree shows them. */
    fun getChildElements(element: Any): Array<Any> =
        buildChildren(element as HierarchyNodeDescriptor).also { children -> children.forEach { (it as HierarchyNodeDescriptor).update() } }
}
