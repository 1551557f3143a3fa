package dev.ide.lsp.features.references.symbol

import com.intellij.model.Pointer
import com.intellij.navigation.NavigatableSymbol
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.platform.backend.navigation.NavigationTarget
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiFileRange
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** A name in a document of a language server, at [documentTextRange] of [documentUri]. */
sealed class LanguageServerSymbol : NavigatableSymbol {
    abstract val project: Project
    abstract val configurationId: LanguageServerConfigurationId
    abstract val documentUri: DocumentUri
    abstract val documentTextRange: TextRange
    abstract val containerName: String
    abstract val qualifiedName: String

    /**
     * Pointers are what let a symbol outlive edits to its document.
     */
    abstract fun createPointer(): Pointer<out LanguageServerSymbol>

    /**
     * A symbol always has exactly one navigation target, its own range.
     */
    override fun getNavigationTargets(project: Project): Collection<NavigationTarget> = listOf(LanguageServerSymbolNavigationTarget(this))

    /** The symbol's range, following the edits of its document; null when its file is gone. */
    protected fun createFileRange(): SmartPsiFileRange? {
        // Null when the server configuration, the file or its PSI file can no longer be found.
        val file = configurationId.find(project)?.findFile(documentUri)?.findPsiFile(project) ?: return null
        return SmartPointerManager.getInstance(project).createSmartPsiFileRangePointer(file, documentTextRange)
    }
}

/** A symbol at a place of the user's choosing, such as the caret. */
data class LanguageServerSourceSymbol(
    override val project: Project,
    override val configurationId: LanguageServerConfigurationId,
    override val documentUri: DocumentUri,
    override val documentTextRange: TextRange,
    override val containerName: String,
    override val qualifiedName: String,
) : LanguageServerSymbol() {
    override fun createPointer(): Pointer<out LanguageServerSourceSymbol> {
        // When the file is gone the pointer always dereferences to null.
        val range = createFileRange() ?: return Pointer<LanguageServerSourceSymbol> { null }
        // The range follows edits, while the URI is kept as it was.
        return SourceSymbolPointer(configurationId, range, containerName, qualifiedName) { documentUri }
    }
}

/** A symbol a server pointed to from the source symbol at [sourceTextRange] of [sourceDocumentUri]. */
data class LanguageServerTargetSymbol(
    override val project: Project,
    override val configurationId: LanguageServerConfigurationId,
    override val documentUri: DocumentUri,
    override val documentTextRange: TextRange,
    override val containerName: String,
    override val qualifiedName: String,
    val sourceDocumentUri: DocumentUri,
    val sourceTextRange: TextRange,
) : LanguageServerSymbol() {
    override fun createPointer(): Pointer<out LanguageServerTargetSymbol> {
        val range = createFileRange() ?: return Pointer<LanguageServerTargetSymbol> { null }
        // The source URI and range are kept as plain values and do not follow edits.
        return TargetSymbolPointer(configurationId, range, containerName, qualifiedName, sourceDocumentUri, sourceTextRange)
    }
}
