// Stand-in for the IntelliJ Platform definitions search (Go to Implementation): its query runs the executors
// plugin.xml registers and hands on what they find.
package com.intellij.psi.search.searches

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.util.Query
import com.intellij.util.QueryExecutor

object DefinitionsScopedSearch {
    class SearchParameters(val element: PsiElement, val scope: SearchScope) {
        val project: Project get() = element.project
    }

    private val EP = ExtensionPointName<QueryExecutor<PsiElement, SearchParameters>>("com.intellij.definitionsScopedSearch")

    @JvmStatic
    fun search(element: PsiElement): Query<PsiElement> {
        val parameters = SearchParameters(element, GlobalSearchScope.allScope(element.project))
        return Query { consumer -> EP.extensionList.all { it.execute(parameters, consumer) } }
    }
}
