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
        return getSymbolTypeDeclarations(symbol, null as Editor?, symbol.textOffset)
    }

    override fun getSymbolTypeDeclarations(
        symbol: PsiElement,
        editor: Editor?,
        offset: Int
    ): Array<PsiElement?>? {
        ThreadingAssertions.assertReadAccess()
        val project = editor?.project ?: symbol.project
        val list = LanguageServerTypeDefinition.findTypeDefinitions(
            project,
            editor,
            symbol,
            offset
        )
        if (list == null) {
            return null
        }
        val arrayList = ArrayList<NamedLanguageServerFakePsiElement>()
        for (typeDefinitionTarget in list) {
            val configuration =
                typeDefinitionTarget.configurationId.find(
                    project
                )
            if (configuration == null) {
                continue
            }
            val findPsiFileFromServerUri =
                findPsiFileFromServerUri(
                    configuration,
                    typeDefinitionTarget.uri
                )
            if (findPsiFileFromServerUri == null) {
                continue
            }
            val rangeToTextRange =
                rangeToTextRange(
                    configuration.positionEncoding,
                    findPsiFileFromServerUri.getFileDocument(),
                    typeDefinitionTarget.range
                )
            arrayList.add(
                NamedLanguageServerFakePsiElement(
                    findPsiFileFromServerUri,
                    rangeToTextRange,
                    typeDefinitionTarget.name,
                    findPsiFileFromServerUri.getIcon(0)
                )
            )
        }
        return arrayList.toTypedArray() as Array<PsiElement?>
    }
}
