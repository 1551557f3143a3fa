// Stand-in for the IntelliJ Platform message dialogs: each dialog prints its title and text to standard output.
// A dialog with options answers with the option index that `answer` gives (the first one unless set).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

object Messages {
    @JvmStatic
    var answer: (options: Array<String>) -> Int = { 0 }

    @JvmStatic
    fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) {
        println("[dialog $icon] $title: $message")
    }

    /**
     * defaultOptionIndex is ignored here; `answer` alone picks the option, and its index may be
     * out of range.
     */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        val choice = answer(options)
        println("[dialog $icon] $title: $message ${options.toList()} -> ${options.getOrNull(choice)}")
        return choice
    }

    /** What the user types into an input dialog or an in-place rename: the initial text unless set. */
    @JvmStatic
    var input: (message: String, initialValue: String?) -> String? = { _, initialValue -> initialValue }

    /** The typed text, or null when it is cancelled or the validator keeps the dialog from closing. */
    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
        val text = input(message, initialValue)
        val error = text?.let { (validator as? InputValidatorEx)?.getErrorText(it) }
        println("[dialog] $title: $message [$initialValue] -> $text" + (error?.let { " (invalid: $it)" } ?: ""))
        return text?.takeIf { validator?.checkInput(it) != false }
    }
}
