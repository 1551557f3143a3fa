// Stand-in for the IntelliJ Platform painting helpers: no scaling, no painting settings.
package com.intellij.util.ui

import com.intellij.openapi.ui.GraphicsConfig
import java.awt.Graphics

object JBUI {
    @JvmStatic
    fun scale(i: Int) = i
}

object GraphicsUtil {
    @JvmStatic
    fun setupAAPainting(g: Graphics) = GraphicsConfig()
}
