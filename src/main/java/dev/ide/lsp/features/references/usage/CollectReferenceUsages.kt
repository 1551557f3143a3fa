/*
 * Finds usages of a PSI element through language servers and returns them as UsageInfo entries.
 * The element's file and start offset are read under a read action. LanguageServerReferencesSearch
 * is then queried at that point, and each reported range goes to CollectUsageInfo, which appends
 * to the list returned here.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo

class CollectReferenceUsages(
    private val element: PsiElement,
    private val name: String
) {

    suspend operator fun invoke(): List<UsageInfo>? {
        // Returns null, not an empty list, when the containing file has no virtual file, so
        // callers can tell "no search" from "no usages".
        val (file, offset) = readAction {
            getFileAndOffset(element)
        } ?: return null

        val usages = mutableListOf<UsageInfo>()

        val collectUsageInfo = CollectUsageInfo(usages, name)

        LanguageServerReferencesSearch.processReferences(
            element.project,
            file,
            offset,
            false
        ) { configuration, file, range ->
            collectUsageInfo(configuration, file, range)
        }

        return usages
    }

    private fun getFileAndOffset(element: PsiElement): Pair<VirtualFile, Int>? {
        val file = element.containingFile.virtualFile ?: return null
        return file to element.textRange.startOffset
    }
}
