/*
 * Checks a proposed new name against a regex pattern, returning ok or an invalid result whose
 * localized message includes both the name and the pattern.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.refactoring.rename.api.RenameValidationResult
import com.intellij.refactoring.rename.api.RenameValidator

import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

class LinkedEditingRangeRenameValidator(private val namePatternString: String) : RenameValidator {
    private val regex: Regex = Regex(namePatternString)

    /**
     * The whole name must match, so pattern [a-z]+ rejects ab1.
     */
    override fun validate(newName: String): RenameValidationResult =
        if (regex.matches(newName)) {
            RenameValidationResult.ok()
        } else {
            RenameValidationResult.invalid(LanguageServerMessageBundle.i18n(messageKey, newName, namePatternString))
        }

    companion object {
        private const val messageKey: String = "lsp.rename.linkedEditing.invalidName"
    }
}
