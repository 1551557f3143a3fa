/*
 * For a file and an offset, finds the servers that support hover and makes one async documentation
 * target per server. All targets share a single smart pointer to the empty range at the offset and
 * carry only that pointer and the configuration id. Because of this, the position follows edits
 * made before the documentation is computed.
 */
package dev.j_a.ide.lsp.features.documentation

import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.DocumentationTargetProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** One documentation target per server that has hovers for the file. */
class LanguageServerDocumentationTargetProvider : DocumentationTargetProvider {
    override fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget> {
        // A file without a virtual file cannot be matched to a server, so it gets no targets.
        val virtualFile = file.virtualFile ?: return emptyList()
        val configurations = LanguageServerManager.getInstance(file.project)
            .findServerConfigurations { it.isSupported(virtualFile, ServerFeatures.TextDocument.hover, null) }
        // Returning early avoids creating a smart pointer when no server would use it.
        if (configurations.isEmpty()) return emptyList()
        // The empty range from offset to offset marks a position only; the smart pointer keeps it
        // in place as the document changes.
        val pointer = SmartPointerManager.getInstance(file.project).createSmartPsiFileRangePointer(file, TextRange(offset, offset))
        return configurations.map { AsyncLanguageServerDocumentationTarget(pointer, it.id) }
    }
}
