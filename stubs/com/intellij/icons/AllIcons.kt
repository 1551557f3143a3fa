// Stand-in for the IntelliJ Platform icons: named icons that paint nothing.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class NamedIcon(private val name: String) : Icon {
    /**
     * Paints nothing, unlike the platform's icons, which draw their image.
     */
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = name
}

object AllIcons {
    object General {
        @JvmField val Error: Icon = NamedIcon("Error")
        @JvmField val Warning: Icon = NamedIcon("Warning")
        @JvmField val Information: Icon = NamedIcon("Information")
    }
}
