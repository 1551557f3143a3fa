package dev.ide.lsp.features.rename

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidatorEx
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.RefactoringBundle
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

/** Asks for the new name of [identifier]; a blank name cannot be confirmed. */
internal class LanguageServerRenameDialog(private val project: Project, private val identifier: String) : InputValidatorEx {
    /**
     * Holds [identifier] until the user confirms a name in showAndGet.
     */
    var newName: String = identifier
        private set

    /** Whether the user confirmed a valid new name. */
    fun showAndGet(): Boolean {
        // Null means the dialog was cancelled; newName then keeps its previous value.
        newName = Messages.showInputDialog(
            project,
            LanguageServerMessageBundle.i18n("lsp.rename.dialog.message", identifier),
            RefactoringBundle.message("rename.title"),
            null,
            identifier,
            this,
        ) ?: return false
        return true
    }

    /**
     * A non-null text marks the input as invalid, and it is shown to the user; whitespace-only
     * names count as blank.
     */
    override fun getErrorText(inputString: String): String? =
        if (inputString.isBlank()) LanguageServerMessageBundle.i18n("lsp.rename.dialog.blankName") else null
}
