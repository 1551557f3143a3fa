/*
 * Serves "go to type declaration" from language-server results. It turns each
 * `TypeDefinitionTarget` returned by `LanguageServerTypeDefinition.findTypeDefinitions` into a
 * `NamedLanguageServerFakePsiElement`. That element covers the target's range in the resolved file
 * and uses the file's icon. The single-argument overload delegates with no editor. Targets whose
 * configuration or file can't be resolved are dropped silently.
 */
package dev.ide.lsp.features.typeDefinition

import com.intellij.codeInsight.navigation.actions.TypeDeclarationPlaceAwareProvider
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.findPsiFileFromServerUri
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement

class LanguageServerTypeDeclarationProvider :
    TypeDeclarationPlaceAwareProvider {
    override fun getSymbolTypeDeclarations(symbol: PsiElement): Array<PsiElement?>? {
        // With no editor, the lookup uses the symbol's own `textOffset`, and the file and document
        // come from the symbol's containing file.
        return getSymbolTypeDeclarations(symbol, null, symbol.textOffset)
    }

    override fun getSymbolTypeDeclarations(
        symbol: PsiElement,
        editor: Editor?,
        offset: Int
    ): Array<PsiElement?>? {
        // Callers must hold read access, and `findTypeDefinitions` further requires a background
        // thread.
        ThreadingAssertions.assertReadAccess()
        val project = editor?.project ?: symbol.project
        val targets = LanguageServerTypeDefinition.findTypeDefinitions(
            project,
            editor,
            symbol,
            offset
        )
        // A null result means there was no usable file or no supporting server. This differs from
        // an empty array, where servers were asked but nothing resolved.
        if (targets == null) {
            return null
        }
        val elements = ArrayList<NamedLanguageServerFakePsiElement>()
        for (typeDefinitionTarget in targets) {
            val configuration =
                typeDefinitionTarget.configurationId.find(
                    project
                )
            if (configuration == null) {
                continue
            }
            // The server's URI is mapped back to a PSI file. Targets outside files the IDE can
            // open are skipped.
            val psiFile =
                findPsiFileFromServerUri(
                    configuration,
                    typeDefinitionTarget.uri
                )
            if (psiFile == null) {
                continue
            }
            // The server's line/character range is turned into document offsets using the server's
            // position encoding. The same range gives different offsets under UTF-8 and UTF-16
            // units.
            val textRange =
                rangeToTextRange(
                    configuration.positionEncoding,
                    psiFile.getFileDocument(),
                    typeDefinitionTarget.range
                )
            elements.add(
                NamedLanguageServerFakePsiElement(
                    psiFile,
                    textRange,
                    typeDefinitionTarget.name,
                    psiFile.getIcon(0)
                )
            )
        }
        return elements.toTypedArray() as Array<PsiElement?>
    }
}
