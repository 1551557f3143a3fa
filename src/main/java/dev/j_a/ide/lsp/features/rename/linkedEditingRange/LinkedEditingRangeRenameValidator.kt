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
            val chars = "\u0022\u000d3pv\u001d\u0019/\u0013&ph\u0011\u0019%\u001b'\u001b`\u0011\u0003'\u0010\u0024pm\u0016\u0001/\u0012*:J\u0019\u001a+".toCharArray() // lsp.rename.linkedEditing.invalidName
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
