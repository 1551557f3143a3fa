/*
 * Offers a single intention entry while any server supports code actions for the file, and
 * resolves the real actions only when the user invokes it. invoke launches in the project's
 * lifecycle scope, obtains an adapter through resolveAdapter and returns to the EDT to invoke it.
 * resolveLanguageServerActionAdapter gathers actions from every supporting server, using the
 * cached diagnostics at the caret, and asks the user to pick one.
 */
package dev.codeaction.ide.lsp.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.diagnostics.DiagnosticsGrouping
import dev.ide.lsp.features.diagnostics.LanguageServerDiagnosticsAnnotatorCache
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.positionEncoding.textRangeToRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.api.uri.asVersionedIdentifier
import dev.j_a.ide.lsp.lifecycle.LifecycleService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams

/**
 * Stands in the intention list for the code actions the servers offer at the caret. Invoked, it asks the servers
 * for them, with the diagnostics there, lets the user choose one and runs it.
 */
class LanguageServerPlaceholderIntention : IntentionAction {
    override fun getText(): String = LanguageServerMessageBundle.i18n("lsp.codeAction.text")

    override fun getFamilyName(): String = text

    /**
     * The client feature is passed as null, so only the server capability is checked; without an
     * editor the entry is hidden.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        val virtualFile = file?.virtualFile ?: return false
        return editor != null && LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.isSupported(virtualFile, ServerFeatures.TextDocument.codeAction, null) }.isNotEmpty()
    }

    /**
     * No write action wraps invoke, because the work runs in a coroutine and only the chosen
     * adapter is invoked back on the EDT.
     */
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        if (editor == null || file == null) return
        LifecycleService.projectScope(project).launch {
            val adapter = resolveAdapter(project, file, editor) ?: return@launch
            withContext(Dispatchers.EDT) { adapter.invoke(project, editor, file) }
        }
    }

    /** The code action the user chooses among those the servers offer at the caret, null when none or none chosen. */
    suspend fun resolveLanguageServerActionAdapter(project: Project, file: PsiFile, editor: Editor): LanguageServerActionAdapter? {
        val (virtualFile, document, offset) = readAction { Triple(file.virtualFile, editor.document, editor.caretModel.offset) }
        val configurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.isSupported(virtualFile, ServerFeatures.TextDocument.codeAction, null) }
        // Each server gets an identifier with the document's current version and an empty range at
        // the caret in its own position encoding. A caret at offset 42 gives a range whose start
        // and end are both the position of offset 42.
        val adapters = configurations.flatMap { configuration ->
            val (id, range) = readAction {
                configuration.uriFromClient(virtualFile).asVersionedIdentifier(document) to
                    textRangeToRange(configuration.positionEncoding, document, TextRange(offset, offset))
            }
            // Diagnostics come only from the cache, so when none are cached the context is empty;
            // only those overlapping the caret range are sent.
            val diagnostics = LanguageServerDiagnosticsAnnotatorCache.get(configuration, id)?.diagnostics.orEmpty()
            val context = CodeActionContext(DiagnosticsGrouping.of(diagnostics).findOverlapping(range))
            // A null response counts as no actions. Commands are wrapped as code actions, and
            // disabled ones are dropped by isAvailable.
            requestCodeActions(configuration, CodeActionParams(DocumentUris.withoutVersion(id), range, context)).orEmpty()
                .map { LanguageServerCodeActionAdapter(configuration, it.asCodeAction()) }.filter { it.isAvailable(project, editor, file) }
        }
        if (adapters.isEmpty()) return null
        // The dialog opens on the EDT with the first button as the default. It returns a button
        // index, and any index outside the list yields null.
        val choice = withContext(Dispatchers.EDT) {
            Messages.showDialog(project, LanguageServerMessageBundle.i18n("lsp.codeAction.choose"), text, adapters.map { it.text }.toTypedArray(), 0, null)
        }
        return adapters.getOrNull(choice)
    }
}
