/*
 * Runs Go to Declaration through the language servers and opens the result. update enables the
 * action only when a project, a file and an editor are present and LanguageServerDeclarations
 * reports it available and visible for the action's place. actionPerformed searches at the caret
 * under modal progress and hands the targets to navigateToTarget, which turns them into labelled
 * file positions.
 */
package dev.ide.lsp.features.declaration

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.findDocument
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.ide.lsp.impl.TypeDefinitionTarget
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.findFileFromServerUri

/** Go to Declaration (`textDocument/declaration`) at the caret of the editor. */
class LanguageServerGotoDeclarationAction : DumbAwareAction() {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val project = e.project
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
        e.presentation.isEnabledAndVisible = project != null && file != null && e.getData(CommonDataKeys.EDITOR) != null &&
            LanguageServerDeclarations.isAvailable(project, file) && LanguageServerDeclarations.isVisible(project, e.place, file)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val psiFile = e.getData(CommonDataKeys.PSI_FILE) ?: return
        val offset = editor.caretModel.offset
        val declarations = runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n("lsp.declaration.progress.title")) {
            LanguageServerDeclarations.findDeclarations(project, editor, psiFile, offset)
        }
        // A null result becomes an empty list, so nothing is opened.
        navigateToTarget(project, LanguageServerMessageBundle.i18n("lsp.declaration.choose"), declarations.orEmpty())
    }
}

/** Goes to the one target, or to the one the user chooses among several. */
internal fun navigateToTarget(project: Project, message: String, targets: List<TypeDefinitionTarget>) {
    // Targets whose configuration cannot be found, whose server URI maps to no file, or whose file
    // has no document are dropped without notice.
    val places = targets.mapNotNull { target ->
        val configuration = target.configurationId.find(project) ?: return@mapNotNull null
        val file = findFileFromServerUri(configuration, target.uri) ?: return@mapNotNull null
        val offset = configuration.positionEncoding.positionToOffset(file.findDocument() ?: return@mapNotNull null, target.range.start)
        "${target.name ?: file.name} (${file.name}:${target.range.start.line + 1})" to OpenFileDescriptor(project, file, offset)
    }
    val chosen = if (places.size > 1) Messages.showDialog(project, message, LanguageServerMessageBundle.i18n("lsp.showMessage.title"), places.map { it.first }.toTypedArray(), 0, null) else 0
    places.getOrNull(chosen)?.second?.navigate(true)
}
