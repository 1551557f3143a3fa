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

    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        val choice = answer(options)
        println("[dialog $icon] $title: $message ${options.toList()} -> ${options.getOrNull(choice)}")
        return choice
    }
}
