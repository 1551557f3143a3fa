package dev.ide.lsp.features.references.usage

import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** The caret's place as a server sees it, and the name there. */
data class DefinitionLocation(val position: Position, val range: Range, val textRange: TextRange, val elementName: String)
