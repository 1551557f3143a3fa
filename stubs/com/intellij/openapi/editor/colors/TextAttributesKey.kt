// Stand-in for the IntelliJ Platform text attribute keys: a named key, which a colour scheme may style, falling back
// to another key's style.
package com.intellij.openapi.editor.colors

import java.util.concurrent.ConcurrentHashMap

class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
    override fun toString() = externalName

    companion object {
        private val keys = ConcurrentHashMap<String, TextAttributesKey>()

        @JvmStatic
        fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey? = null): TextAttributesKey =
            keys.computeIfAbsent(externalName) { TextAttributesKey(it, fallbackAttributeKey) }
    }
}
