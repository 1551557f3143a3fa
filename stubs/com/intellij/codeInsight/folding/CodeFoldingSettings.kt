// Stand-in for the IntelliJ Platform folding settings: the defaults.
package com.intellij.codeInsight.folding

class CodeFoldingSettings {
    @JvmField var COLLAPSE_IMPORTS = true

    companion object {
        private val instance = CodeFoldingSettings()

        @JvmStatic
        fun getInstance() = instance
    }
}
