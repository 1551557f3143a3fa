// Stand-in for the IntelliJ Platform symbol search parameters.
package com.intellij.util.indexing

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

class IdFilter

class FindSymbolParameters(completePattern: String, localPatternName: String, val searchScope: GlobalSearchScope) {
    val project: Project get() = searchScope.project!!
}
