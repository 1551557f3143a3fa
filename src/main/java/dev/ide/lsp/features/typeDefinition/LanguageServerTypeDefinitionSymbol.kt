package dev.ide.lsp.features.typeDefinition

import com.intellij.model.Symbol
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Range
import javax.swing.Icon

/** The type a server names for a symbol: [range] of [documentUri]. */
data class LanguageServerTypeDefinitionSymbol(
    val project: Project,
    val configurationId: LanguageServerConfigurationId,
    val documentUri: DocumentUri,
    val range: Range,
    val name: String?,
    val icon: Icon?,
) : Symbol
