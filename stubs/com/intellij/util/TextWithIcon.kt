// Stand-in for the IntelliJ Platform: a text with an icon.
package com.intellij.util

import javax.swing.Icon

class TextWithIcon(val text: String, val icon: Icon?) {
    override fun toString() = text
}
