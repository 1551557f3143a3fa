// Stand-in for the IntelliJ Platform: turns a symbol into the target of a usage search.
package com.intellij.find.usages.symbol

import com.intellij.find.usages.api.SearchTarget
import com.intellij.model.Symbol
import com.intellij.openapi.project.Project

interface SymbolSearchTargetFactory<T : Symbol> {
    fun searchTarget(project: Project, symbol: T): SearchTarget?
}
