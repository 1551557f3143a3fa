// Stand-in for the IntelliJ Platform renderers of the location column in navigation popups.
package com.intellij.ide.util

import com.intellij.util.TextWithIcon

abstract class ModuleRendererFactory {
    abstract fun handles(element: Any?): Boolean
    open fun rendersLocationString(): Boolean = false
    abstract fun getModuleTextWithIcon(element: Any?): TextWithIcon?
}
