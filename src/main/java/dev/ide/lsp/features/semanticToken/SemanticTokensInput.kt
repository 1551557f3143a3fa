package dev.ide.lsp.features.semanticToken

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** The file to highlight, at the version of its document when highlighting began. */
class SemanticTokensInput(val psiFile: PsiFile, val documentVersion: Int)

/** The tokens of a file: ranges of its document with their token type and modifiers. */
class SemanticTokensResult(val tokens: List<SemanticToken>)

/**
 * The range is in document offsets. The modifiers are the legend's names for the set bits, in
 * legend order.
 */
data class SemanticToken(val range: TextRange, val type: String, val modifiers: List<String>)
