/*
 * Turns one reference range in a file into a usage, typed by the server's client customization,
 * and appends it to a caller-supplied list.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.find.usages.api.Usage
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration

/**
 * The caller owns this list; it is mutated in place rather than copied.
 */
internal class ReferenceUsageCollector(
    private val usages: MutableList<Usage>,
) {
    /**
     * Each call appends exactly one usage and always returns true.
     */
    suspend operator fun invoke(
        config: LanguageServerConfiguration<*>,
        file: PsiFile,
        range: TextRange,
    ): Boolean {
        // Falls back to a plain reference when the client customization gives no usage type
        val usageType = config.descriptor.clientCustomization.findUsagesSupport
            .findUsageType(file, range)
            ?: LanguageServerUsageTypes.reference

        usages.add(LanguageServerPsiUsage(file, range, false, usageType))
        return true
    }
}
