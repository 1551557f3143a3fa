/*
 * Builds the children of a language-server hierarchy tree node by awaiting the subclass's suspend
 * loadChildren and wrapping each returned item in a LanguageServerHierarchyNodeDescriptor. The
 * platform calls buildChildren synchronously, so the load runs inside runBlocking and blocks the
 * calling thread until the items arrive.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking

/**
 * Subclasses supply only loadChildren, while descriptor creation, indexing and the bridge from
 * suspend to blocking code stay here.
 */
internal abstract class AbstractLanguageServerTreeStructure(
    project: Project,
    private val configuration: LanguageServerConfiguration<*>,
    protected val support: LanguageServerHierarchySupport,
    baseNodeDescriptor: HierarchyNodeDescriptor
) : HierarchyTreeStructure(project, baseNodeDescriptor) {

    protected fun getConfiguration(): LanguageServerConfiguration<*> = configuration

    protected abstract suspend fun loadChildren(item: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem>

    override fun buildChildren(parentDescriptor: HierarchyNodeDescriptor): Array<Any> {
        // A descriptor without an item yields no children, and a descriptor of any other class
        // fails this cast with ClassCastException.
        val item = (parentDescriptor as LanguageServerHierarchyNodeDescriptor).item
            ?: return emptyArray()

        return runBlocking {
            // Throws CancellationException before the server is asked if this coroutine is already
            // cancelled.
            ensureActive()

            // Each child records its position in the set's iteration order, so the second item
            // gets index 1, and its PSI element is built with the configuration's position
            // encoding.
            loadChildren(item)
                .mapIndexed { index, item ->
                    LanguageServerHierarchyNodeDescriptor(
                        myProject,
                        parentDescriptor,
                        false,
                        support,
                        item.createHierarchyPsiElement(myProject, configuration.positionEncoding),
                        item
                    ).apply { this.index = index }
                }
                .toTypedArray()
        }
    }
}
