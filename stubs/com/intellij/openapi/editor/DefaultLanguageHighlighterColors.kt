// Stand-in for the IntelliJ Platform default highlighter colours: the keys the library highlights with.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey

object DefaultLanguageHighlighterColors {
    @JvmField
    val HIGHLIGHTED_REFERENCE = TextAttributesKey("DEFAULT_HIGHLIGHTED_REFERENCE")
}
