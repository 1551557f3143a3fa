/*
 * Gives a name in a file served by language servers an implicit reference to its definitions. The
 * provider picks the servers that support go-to-definition and takes the range of the name from
 * the first one whose syntax support finds it. The resulting ImplicitReference resolves by running
 * a symbol search: it turns that range into one source symbol per server, then asks each server
 * for definitions through searchImplicitReferences and builds a target symbol for each one found.
 */
package dev.ide.lsp.features.references.symbol

import com.intellij.model.Symbol
import com.intellij.model.psi.ImplicitReferenceProvider
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.definition.DocumentUriRange
import dev.j_a.ide.lsp.api.features.definition.LanguageServerDefinitionService
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** Makes the name at a place of a served file refer to the definitions its servers know (`textDocument/definition`). */
class LanguageServerImplicitReferenceProvider : ImplicitReferenceProvider {
    /**
     * Returns null when the element has no file or no server finds a name range at the offset.
     */
    override fun getImplicitReference(element: PsiElement, offsetInElement: Int): PsiSymbolReference? {
        val file = element.containingFile?.virtualFile ?: return null
        // Both server and client must support go-to-definition.
        val configurations = LanguageServerManager.getInstance(element.project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.goToDefinition, ClientFeatures.TextDocument.goToDefinition)
        }
        // The range comes from the first server whose syntax support finds one; later servers are
        // not asked.
        val range = configurations.firstNotNullOfOrNull {
            it.descriptor.clientCustomization.languageSyntaxSupport.findElementRange(element, offsetInElement)
        } ?: return null
        // The reference keeps every matching server, not only the one that gave the range.
        return ImplicitReference(this, element, range, configurations)
    }

    /**
     * Converts the offset and file range to server positions, then loads the definition ranges at
     * that place.
     */
    suspend fun searchImplicitReferences(
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
        document: Document,
        offset: Int,
        range: TextRange,
    ): List<DocumentUriRange> {
        // The conversion reads the document, so it runs in a read action and uses the server's
        // encoding.
        val (position, lspRange) = readAction {
            configuration.positionEncoding.run { offsetToPosition(document, offset) to textRangeToRange(document, range) }
        }
        // A null answer becomes an empty list.
        return LanguageServerDefinitionService.getInstance()
            .loadDefinitionRanges(configuration, configuration.uriFromClient(file), position, lspRange, true).orEmpty()
    }
}

/** The name at the file range [range] of [element]. */
private class ImplicitReference(
    private val provider: LanguageServerImplicitReferenceProvider,
    private val element: PsiElement,
    private val range: TextRange,
    private val configurations: Collection<LanguageServerConfiguration<*>>,
) : PsiSymbolReference, TargetSymbolProvider {
    /**
     * The containing file is read once, when the reference is built.
     */
    private val file = element.containingFile

    override fun getElement(): PsiElement = element
    /**
     * The range is relative to the file, so it is shifted by the element's start: a range of
     * 120..125 in an element starting at 100 becomes 20..25.
     */
    override fun getRangeInElement(): TextRange = range.shiftRight(-element.textRange.startOffset)
    override fun getProject(): Project = element.project

    /**
     * Blocks cancellably and joins the target symbols of all servers in their order.
     */
    override fun resolveReference(): Collection<Symbol> =
        runBlockingCancellable { configurations.flatMap { TargetSymbolSearch(this@ImplicitReference, it).search() } }

    /**
     * One source symbol per server, all with the same range; its name is the file's text in that
     * range.
     */
    override suspend fun findSourceSymbols() = readAction {
        configurations.map { LanguageServerSourceSymbol(getProject(), it.id, it.uriFromClient(file.virtualFile), range, file.name, range.substring(file.text)) }
    }

    /**
     * Only source symbols of the given server are searched.
     */
    override suspend fun searchTargetSymbols(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        sourceSymbols: List<LanguageServerSourceSymbol>,
    ) = sourceSymbols.filter { it.configurationId == configuration.id }.flatMap { source ->
        val document = readAction { file.fileDocument }
        // The search starts at the start of the reference range.
        val targets = ImplicitReferenceSearch(provider, configuration, file.virtualFile, document, range.startOffset, range).search()
        readAction {
            targets.mapNotNull { target ->
                val targetFile = configuration.findFile(target.documentUri)?.findPsiFile(project) ?: return@mapNotNull null
                // The server's range is converted to offsets in the target file's document; the
                // target symbol also records its source symbol's URI and range.
                val textRange = configuration.positionEncoding.rangeToTextRange(targetFile.fileDocument, target.range)
                LanguageServerTargetSymbol(project, configuration.id, target.documentUri, textRange, targetFile.name,
                    textRange.substring(targetFile.text), source.documentUri, source.documentTextRange)
            }
        }
    }
}
