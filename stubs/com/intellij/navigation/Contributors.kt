// Stand-in for the IntelliJ Platform Go to Class / Go to Symbol contributors: the popup asks a contributor for the
// names it knows, then for the items of a name.
package com.intellij.navigation

import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor
import com.intellij.util.indexing.FindSymbolParameters
import com.intellij.util.indexing.IdFilter

interface ChooseByNameContributor

interface ChooseByNameContributorEx : ChooseByNameContributor {
    fun processNames(processor: Processor<in String>, scope: GlobalSearchScope, filter: IdFilter?)
    fun processElementsWithName(name: String, processor: Processor<in NavigationItem>, parameters: FindSymbolParameters)
}

interface GotoClassContributor : ChooseByNameContributor {
    fun getQualifiedName(item: NavigationItem): String?
    fun getQualifiedNameSeparator(): String?
}
