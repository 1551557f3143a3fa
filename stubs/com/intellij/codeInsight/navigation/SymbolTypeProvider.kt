// Stand-in for the IntelliJ Platform: the types of a symbol, for Go to Type Declaration.
package com.intellij.codeInsight.navigation

import com.intellij.model.Symbol
import com.intellij.openapi.project.Project

interface SymbolTypeProvider {
    fun getSymbolTypes(project: Project, symbol: Symbol): List<Symbol?>
}
