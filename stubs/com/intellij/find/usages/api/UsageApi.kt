// Stand-in for the IntelliJ Platform usage search: search targets, usages, and the search itself, which runs the
// usage searchers plugin.xml registers and collects the results of their queries.
package com.intellij.find.usages.api

import com.intellij.model.Pointer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiFile
import com.intellij.usages.impl.rules.UsageType
import com.intellij.util.Query

interface UsageHandler {
    fun getSearchString(): String
}

interface SearchTarget {
    fun getUsageHandler(): UsageHandler
    fun createPointer(): Pointer<out SearchTarget>
    fun presentation(): TargetPresentation
}

interface Usage

interface PsiUsage : Usage {
    val file: PsiFile
    val range: TextRange
    val declaration: Boolean
    val usageType: UsageType?
}

data class UsageSearchParameters(val project: Project, val target: SearchTarget)

interface UsageSearcher {
    fun collectSearchRequests(parameters: UsageSearchParameters): Collection<Query<out Usage>>

    companion object {
        private val EP = ExtensionPointName<Any>("com.intellij.searcher")

        /** The usages of [parameters]' target, from all registered usage searchers. */
        fun search(parameters: UsageSearchParameters): List<Usage> = EP.extensionList.filterIsInstance<UsageSearcher>()
            .flatMap { it.collectSearchRequests(parameters) }.flatMap { it.findAll() }
    }
}
