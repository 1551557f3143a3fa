package dev.j_a.ide.lsp.api.features.references.usage

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement

/** The element a Find Usages searches the usages of, as the server of [configurationId] sees it. */
class LanguageServerUsageTargetElement(
    val configurationId: LanguageServerConfigurationId,
    file: PsiFile,
    range: TextRange,
    name: String?,
    val containerName: String?,
    val qualifiedName: String?,
) : NamedLanguageServerFakePsiElement(file, range, name, null)
