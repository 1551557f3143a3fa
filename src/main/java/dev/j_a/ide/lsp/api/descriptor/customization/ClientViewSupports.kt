package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.codeInsight.folding.CodeFoldingSettings
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.FoldingRange
import org.eclipse.lsp4j.FoldingRangeKind
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.SymbolKind

/** How the colours of a document are picked and written. */
open class ClientDocumentColorSupport {
    /** Whether the colour picker offers alpha and the written colour carries it. */
    open val showAlpha: Boolean get() = true
}

/** Where documentation is asked for. */
open class ClientDocumentationSupport {
    /** The offset sent for the documentation of a range. */
    open fun getDocumentationTargetRequestOffset(startOffset: Int, endOffset: Int): Int = startOffset
}

/** How the folding ranges of a server become fold regions. */
open class ClientFoldingSupport {
    /**
     * Returns nothing, so any change must be made on [range] itself.
     */
    open fun preProcess(range: FoldingRange) {}

    /**
     * Falls back to "..." when the server sent no collapsedText.
     */
    open fun getPlaceholderText(settings: CodeFoldingSettings, range: FoldingRange): String = range.collapsedText ?: "..."

    /** Imports follow the IDE's setting; for the others the IDE decides (null). */
    open fun isCollapseByDefault(settings: CodeFoldingSettings, range: FoldingRange): Boolean? =
        if (range.kind == FoldingRangeKind.Imports) settings.COLLAPSE_IMPORTS else null
}

/** How symbol kinds are named. */
open class ClientSymbolKindSupport {
    /**
     * Null for a null kind, otherwise the constant's name, e.g. "Class".
     */
    open fun label(kind: SymbolKind?): String? = kind?.name
}

/** How the type of an expression is read from a hover. */
open class ClientExpressionTypeSupport {
    open fun extractTypeInfo(configuration: LanguageServerConfiguration<*>, hover: Hover): String? {
        val contents = hover.contents ?: return null
        // MarkupContent yields its value; a list is joined by newlines, keeping only the value of
        // each MarkedString and dropping its language.
        return if (contents.isRight) contents.right.value
        else contents.left.joinToString("\n") { if (it.isLeft) it.left else it.right.value }
    }
}

/** Which workspace symbols the Go to Class and Go to Symbol popups show. */
open class ClientWorkspaceSymbolSupport {
    /**
     * Only type-like kinds; a null kind is left out.
     */
    open fun showInGotoClass(kind: SymbolKind?): Boolean =
        kind == SymbolKind.Class || kind == SymbolKind.Interface || kind == SymbolKind.Enum || kind == SymbolKind.Struct

    /**
     * Every kind passes, a null one included.
     */
    open fun showInGotoSymbol(kind: SymbolKind?): Boolean = true
}
