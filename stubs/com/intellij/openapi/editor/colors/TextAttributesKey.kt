// Stand-in for the IntelliJ Platform text attribute keys: the name of a colour scheme entry.
package com.intellij.openapi.editor.colors

class TextAttributesKey(val externalName: String) {
    override fun toString() = externalName
}
