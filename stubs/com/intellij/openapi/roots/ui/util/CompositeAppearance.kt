// Stand-in for the IntelliJ Platform composite appearance: text pieces and an icon.
package com.intellij.openapi.roots.ui.util

import javax.swing.Icon

class CompositeAppearance {
    var icon: Icon? = null
    private val parts = ArrayList<String>()
    val ending = DequeEnd()
    val text: String get() = parts.joinToString("")

    inner class DequeEnd {
        fun addText(text: String) { parts.add(text) }
    }

    override fun equals(other: Any?) = other is CompositeAppearance && other.text == text && other.icon == icon
    override fun hashCode() = text.hashCode()
    override fun toString() = text
}
