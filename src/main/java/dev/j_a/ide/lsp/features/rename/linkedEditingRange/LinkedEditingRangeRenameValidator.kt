package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.refactoring.rename.api.RenameValidationResult
import com.intellij.refactoring.rename.api.RenameValidator

import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

class LinkedEditingRangeRenameValidator(private val namePatternString: String) : RenameValidator {
    private val regex: Regex = Regex(namePatternString)

    override fun validate(newName: String): RenameValidationResult =
        if (regex.matches(newName)) {
            RenameValidationResult.ok()
        } else {
            RenameValidationResult.invalid(LanguageServerMessageBundle.i18n(messageKey, newName, namePatternString))
        }

    companion object {
        // Message key, stored obfuscated and decoded when the class is loaded.
        private val messageKey: String = run {
            val chars = "".toCharArray()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 81
                    1 -> 97
                    2 -> 92
                    3 -> 65
                    4 -> 27
                    5 -> 103
                    else -> 104
                }
                chars[index] = (chars[index].code xor (31 xor mask)).toChar()
            }
            String(chars).intern()
        }
    }
}
