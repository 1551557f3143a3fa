// Stand-in for the IntelliJ Platform default highlighting keys that language highlighters fall back to.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey

object DefaultLanguageHighlighterColors {
    @JvmField val HIGHLIGHTED_REFERENCE = createTextAttributesKey("DEFAULT_HIGHLIGHTED_REFERENCE")
    @JvmField val IDENTIFIER = createTextAttributesKey("DEFAULT_IDENTIFIER")
    @JvmField val KEYWORD = createTextAttributesKey("DEFAULT_KEYWORD")
    @JvmField val STRING = createTextAttributesKey("DEFAULT_STRING")
    @JvmField val NUMBER = createTextAttributesKey("DEFAULT_NUMBER")
    @JvmField val LINE_COMMENT = createTextAttributesKey("DEFAULT_LINE_COMMENT")
    @JvmField val OPERATION_SIGN = createTextAttributesKey("DEFAULT_OPERATION_SIGN")
    @JvmField val CLASS_NAME = createTextAttributesKey("DEFAULT_CLASS_NAME")
    @JvmField val FUNCTION_DECLARATION = createTextAttributesKey("DEFAULT_FUNCTION_DECLARATION")
    @JvmField val INSTANCE_METHOD = createTextAttributesKey("DEFAULT_INSTANCE_METHOD")
    @JvmField val INSTANCE_FIELD = createTextAttributesKey("DEFAULT_INSTANCE_FIELD")
    @JvmField val LOCAL_VARIABLE = createTextAttributesKey("DEFAULT_LOCAL_VARIABLE")
    @JvmField val PARAMETER = createTextAttributesKey("DEFAULT_PARAMETER")
    @JvmField val CONSTANT = createTextAttributesKey("DEFAULT_CONSTANT")
    @JvmField val METADATA = createTextAttributesKey("DEFAULT_METADATA")
}
