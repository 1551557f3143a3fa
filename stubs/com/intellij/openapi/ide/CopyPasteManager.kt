// Stand-in for the IntelliJ Platform clipboard: nothing is ever cut.
package com.intellij.openapi.ide

import java.awt.Color

class CopyPasteManager {
    fun isCutElement(element: Any?) = false

    companion object {
        private val instance = CopyPasteManager()

        @JvmStatic fun getInstance() = instance
        @JvmStatic fun getCutColor(): Color = Color.GRAY
    }
}
