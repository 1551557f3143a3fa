// Stand-in for the IntelliJ Platform input validators of message dialogs.
package com.intellij.openapi.ui

interface InputValidator {
    fun checkInput(inputString: String): Boolean
}

interface InputValidatorEx : InputValidator {
    fun getErrorText(inputString: String): String?
    override fun checkInput(inputString: String): Boolean = getErrorText(inputString) == null
}
