// Stand-in for the IntelliJ Platform: a symbol that knows where to navigate to.
package com.intellij.navigation

import com.intellij.model.Symbol
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.navigation.NavigationTarget

interface NavigatableSymbol : Symbol {
    fun getNavigationTargets(project: Project): Collection<NavigationTarget>
}
