// Stand-in for the IntelliJ Platform refactoring messages: the one key this code reads.
package com.intellij.refactoring

import java.text.MessageFormat

object RefactoringBundle {
    private val messages = mapOf("rename.title" to "Rename")

    @JvmStatic
    fun message(key: String, vararg params: Any): String = MessageFormat.format(messages[key] ?: key, *params)
}
