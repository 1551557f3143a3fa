package dev.codeaction.ide.lsp.features.codeAction

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.lifecycle.LifecycleService
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A code action of a server as an intention or quick fix; invoked, it runs in the background ([ExecuteCodeAction]). */
class LanguageServerCodeActionAdapter(
    private val configuration: LanguageServerConfiguration<*>,
    val codeAction: CodeAction,
) : LanguageServerActionAdapter {
    override fun getText(): String = codeAction.title

    override fun getFamilyName(): String = codeAction.title

    /**
     * A server marks an action it cannot apply now with disabled, and such an action is never
     * offered.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = codeAction.disabled == null

    /**
     * No write action is started, because the action runs later in a coroutine instead of within
     * this call.
     */
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // Launched in the project scope, so invoke returns at once and the action may outlive the
        // intention call.
        LifecycleService.projectScope(project).launch { ExecuteCodeAction(configuration, file, this@LanguageServerCodeActionAdapter, project).execute() }
    }
}

/** A server's command as the code action that runs it. */
internal fun Either<Command, CodeAction>.asCodeAction(): CodeAction = if (isRight) right else CodeAction(left.title).apply { command = left }
