package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.refactoring.rename.api.RenameTarget
import com.intellij.refactoring.rename.api.RenameValidator
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/** The identifier at [offset] of a file whose linked editing ranges are renamed together, checked by the server's word pattern. */
class LinkedEditingRangeTarget(
    private val identifier: String,
    val sourceFileUri: DocumentUri,
    val offset: Int,
    val configurationId: LanguageServerConfigurationId,
    val linkedRangesResponse: LinkedEditingRanges,
) : RenameTarget {
    override val targetName: String get() = identifier

    /**
     * Without a word pattern, the default validator of RenameTarget applies.
     */
    override fun validator(): RenameValidator =
        linkedRangesResponse.wordPattern?.let { LinkedEditingRangeRenameValidator(it) } ?: super.validator()
}
