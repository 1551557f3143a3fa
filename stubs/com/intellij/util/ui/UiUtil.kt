// Stand-in for the IntelliJ Platform painting helpers: no scaling, antialiasing switched on and back.
package com.intellij.util.ui

import com.intellij.openapi.ui.GraphicsConfig
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

object JBUI {
    @JvmStatic
    fun scale(i: Int) = i
}

object GraphicsUtil {
    @JvmStatic
    fun setupAAPainting(g: Graphics): GraphicsConfig {
        val g2 = g as Graphics2D
        val old = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        return GraphicsConfig { g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old) }
    }
}
