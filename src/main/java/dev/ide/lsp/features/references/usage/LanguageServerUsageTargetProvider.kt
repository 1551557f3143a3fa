/*
 * Offers find-usages targets for the symbol at the caret by asking language servers where it is
 * defined. getTargets keeps only configurations that support go-to-definition for the file, then
 * blocks on collectUsageTargets. For each configuration, collectUsageTargets turns the caret into
 * a protocol position and element range under a read action, then loads definition ranges.
 * Depending on the find-usages customization, it adds either one target per resolved definition or
 * a single target at the caret element. Targets from all configurations go into one array, and a
 * configuration that returns no definitions adds nothing.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiFile
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageTargetProvider
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientLanguageSyntaxSupport
import dev.j_a.ide.lsp.api.features.definition.DocumentUriRange
import dev.j_a.ide.lsp.api.features.definition.LanguageServerDefinitionService
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.positionEncoding.textRangeToRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.ide.lsp.impl.BackgroundThreadGuard
import kotlinx.coroutines.runBlocking

class LanguageServerUsageTargetProvider : UsageTargetProvider, DumbAware {
    override fun getTargets(editor: Editor, file: PsiFile): Array<UsageTarget>? {
        // The server request below blocks this thread, so the caller must be off the UI thread and
        // must hold read access.
        BackgroundThreadGuard.assertBackground()
        ThreadingAssertions.assertReadAccess()
        val project = editor.project ?: file.project

        // PSI without a backing virtual file cannot be mapped to a server URI, so it gets no
        // targets.
        val virtualFile = file.virtualFile ?: return null
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations {
            isGoToDefinitionSupported(virtualFile, it)
        }
        // No server here can resolve definitions, so this provider offers no targets.
        if (configurations.isEmpty()) {
            return null
        }

        // In unit tests without a progress indicator, block without cancellation support
        val application = ApplicationManager.getApplication()
        if (application.isUnitTestMode && !ProgressManager.getInstance().hasProgressIndicator()) {
            @Suppress("RAW_RUN_BLOCKING")
            return runBlocking {
                collectUsageTargets(editor, file, virtualFile, configurations, project)
            }
        }

        // Here the wait is cancellable, so cancelling the surrounding progress aborts the pending
        // server requests.
        return runBlockingCancellable {
            collectUsageTargets(editor, file, virtualFile, configurations, project)
        }
    }

    internal suspend fun collectUsageTargets(
        editor: Editor,
        psiFile: PsiFile,
        file: VirtualFile,
        configurations: Collection<LanguageServerConfiguration<*>>,
        project: Project,
    ): Array<UsageTarget> {
        // The caret offset is read once, before the loop, so every configuration resolves the same
        // position even if the caret moves while requests are pending.
        val offset = editor.caretModel.offset
        val document = psiFile.fileDocument
        val usageTargets = mutableListOf<UsageTarget>()
        for (configuration in configurations) {
            val uri = configuration.uriFromClient(file)
            val languageSyntaxSupport = configuration.descriptor.clientCustomization
                .languageSyntaxSupport
            // Position conversion and element lookup read the document and PSI, so they run in a
            // read action. The server request after it runs outside any read action.
            val location = readAction {
                createDefinitionLocation(configuration, document, offset, languageSyntaxSupport, psiFile)
            }
            val result = LanguageServerDefinitionService.getInstance().loadDefinitionRanges(
                configuration,
                uri,
                location.position,
                location.range,
                true,
            )
            // A null or empty result skips this configuration without adding any target.
            val definitions = result?.takeIf { it.isNotEmpty() } ?: continue

            // The descriptor decides whether usages are searched from the resolved definitions or
            // from the element under the caret.
            if (configuration.descriptor.clientCustomization.findUsagesSupport
                    .isSearchFromReferenceDefinition(editor, psiFile, file)
            ) {
                readAction {
                    addDefinitionTargets(definitions, configuration, project, usageTargets, location)
                }
            } else {
                readAction {
                    addReferenceTarget(usageTargets, configuration, psiFile, location)
                }
            }
        }
        return usageTargets.toTypedArray()
    }

    private fun isGoToDefinitionSupported(
        file: VirtualFile,
        configuration: LanguageServerConfiguration<*>,
    ): Boolean = configuration.isSupported(
        file,
        ServerFeatures.TextDocument.goToDefinition,
        ClientFeatures.TextDocument.goToDefinition,
    )

    private fun createDefinitionLocation(
        configuration: LanguageServerConfiguration<*>,
        document: Document,
        offset: Int,
        languageSyntaxSupport: ClientLanguageSyntaxSupport,
        psiFile: PsiFile,
    ): DefinitionLocation {
        // Each configuration converts with its own position encoding, because servers may count
        // columns differently.
        val position = configuration.positionEncoding.offsetToPosition(document, offset)
        // If the syntax support finds no element, an empty range at the caret is used; for
        // example, offset 42 gives TextRange(42, 42).
        val textRange = languageSyntaxSupport.findElementRange(psiFile, offset)
            ?: TextRange(offset, offset)
        val range = configuration.positionEncoding.textRangeToRange(document, textRange)
        val elementName = languageSyntaxSupport.findElementName(psiFile, offset, document)
        return DefinitionLocation(position, range, textRange, elementName)
    }

    private fun addDefinitionTargets(
        definitions: List<DocumentUriRange>,
        configuration: LanguageServerConfiguration<*>,
        project: Project,
        usageTargets: MutableList<UsageTarget>,
        location: DefinitionLocation,
    ) {
        for (definition in definitions) {
            // Definitions in files the configuration cannot resolve, or that have no PSI, are
            // skipped silently.
            val file = configuration.findFile(definition.documentUri) ?: continue
            val psiFile = file.findPsiFile(project) ?: continue
            val textRange =
                configuration.positionEncoding.rangeToTextRange(psiFile.fileDocument, definition.range)
            // Each target uses the element name taken at the caret, but the file and range of the
            // definition itself.
            val element = PsiElement2UsageTargetAdapter(
                LanguageServerUsageTargetElement(
                    configuration.id,
                    psiFile,
                    textRange,
                    location.elementName,
                    null,
                    null,
                ),
                false,
            )
            usageTargets.add(element)
        }
    }

    private fun addReferenceTarget(
        usageTargets: MutableList<UsageTarget>,
        configuration: LanguageServerConfiguration<*>,
        psiFile: PsiFile,
        location: DefinitionLocation,
    ) {
        // Only one target is added here, placed at the caret element's range in the current file
        // rather than at any definition.
        val element = PsiElement2UsageTargetAdapter(
            LanguageServerUsageTargetElement(
                configuration.id,
                psiFile,
                location.textRange,
                location.elementName,
                null,
                null,
            ),
            false,
        )
        usageTargets.add(element)
    }
}
