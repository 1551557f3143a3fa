// Stand-in for the IntelliJ Platform lookup elements: an item of the completion list with the object it stands for.
package com.intellij.codeInsight.lookup

abstract class LookupElement {
    abstract val lookupString: String
    open val `object`: Any get() = this
}

class LookupElementBuilder private constructor(override val `object`: Any, override val lookupString: String) : LookupElement() {
    companion object {
        @JvmStatic
        fun create(lookupObject: Any, lookupString: String) = LookupElementBuilder(lookupObject, lookupString)
    }
}
