package dev.ide.lsp.features.references.usage

import com.intellij.find.usages.api.PsiUsage
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.usages.impl.rules.UsageType

/** A reference a server found, at [range] of [file]. */
data class LanguageServerPsiUsage(
    override val file: PsiFile,
    override val range: TextRange,
    override val declaration: Boolean,
    override val usageType: UsageType,
) : PsiUsage
