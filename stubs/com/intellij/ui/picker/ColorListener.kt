// Stand-in for the IntelliJ Platform colour picker listener.
package com.intellij.ui.picker

import java.awt.Color

fun interface ColorListener {
    fun colorChanged(color: Color, source: Any?)
}
