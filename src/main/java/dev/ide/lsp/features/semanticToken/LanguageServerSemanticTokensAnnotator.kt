/*
 * Drives semantic token highlighting through the platform's three-phase external annotator.
 * collectInformation records the file and its document's version, doAnnotate blocks cancellably
 * while a SemanticTokensLoader fetches tokens, and apply turns each token into silent annotations
 * that carry text attributes. Token types map to LSP.type keys that fall back to default language
 * colors, and modifiers map to LSP.modifier keys with no fallback.
 */
package dev.ide.lsp.features.semanticToken

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.uri.DocumentUris

/** Highlights a file with the semantic tokens of its servers: each token type and modifier has its text attributes. */
class LanguageServerSemanticTokensAnnotator : ExternalAnnotator<SemanticTokensInput, SemanticTokensResult>() {
    /**
     * A file without a virtual file has no server URI, so returning null skips the pass for it;
     * hasErrors plays no part.
     */
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): SemanticTokensInput? =
        if (file.virtualFile == null) null else SemanticTokensInput(file, DocumentUris.lspVersionOf(editor.document))

    override fun doAnnotate(collectedInfo: SemanticTokensInput): SemanticTokensResult? {
        val psiFile = collectedInfo.psiFile
        // runBlockingCancellable bridges the suspending loader into this blocking phase, so the
        // requests stop when the highlighting pass is cancelled.
        return runBlockingCancellable { SemanticTokensLoader(collectedInfo, psiFile.project, psiFile.virtualFile, psiFile).load() }
    }

    override fun apply(file: PsiFile, annotationResult: SemanticTokensResult, holder: AnnotationHolder) {
        for (token in annotationResult.tokens) {
            // A token of type function with modifiers static and readonly yields three keys:
            // LSP.type.function, LSP.modifier.static and LSP.modifier.readonly, so three
            // annotations stack on the same range.
            val keys = listOf(typeKey(token.type)) + token.modifiers.map { TextAttributesKey.createTextAttributesKey("LSP.modifier.$it") }
            // Silent INFORMATION annotations show no message or marker; they only lend the range
            // the key's colors.
            for (key in keys) holder.newSilentAnnotation(HighlightSeverity.INFORMATION).range(token.range).textAttributes(key).create()
        }
    }

    /**
     * The key name keeps the server's raw type string, so a scheme can color any type. The when
     * only picks the default color the key inherits, and a type missing from the list falls back
     * to IDENTIFIER.
     */
    private fun typeKey(type: String): TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "LSP.type.$type",
        when (type) {
            "class", "struct", "interface", "enum", "type", "typeParameter" -> DefaultLanguageHighlighterColors.CLASS_NAME
            "function" -> DefaultLanguageHighlighterColors.FUNCTION_DECLARATION
            "method" -> DefaultLanguageHighlighterColors.INSTANCE_METHOD
            "property" -> DefaultLanguageHighlighterColors.INSTANCE_FIELD
            "variable" -> DefaultLanguageHighlighterColors.LOCAL_VARIABLE
            "parameter" -> DefaultLanguageHighlighterColors.PARAMETER
            "enumMember" -> DefaultLanguageHighlighterColors.CONSTANT
            "macro", "decorator" -> DefaultLanguageHighlighterColors.METADATA
            "keyword", "modifier" -> DefaultLanguageHighlighterColors.KEYWORD
            "comment" -> DefaultLanguageHighlighterColors.LINE_COMMENT
            "string", "regexp" -> DefaultLanguageHighlighterColors.STRING
            "number" -> DefaultLanguageHighlighterColors.NUMBER
            "operator" -> DefaultLanguageHighlighterColors.OPERATION_SIGN
            else -> DefaultLanguageHighlighterColors.IDENTIFIER
        },
    )
}
