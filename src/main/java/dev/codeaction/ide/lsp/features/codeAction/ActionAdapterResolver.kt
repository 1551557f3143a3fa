/*
 * Gives the placeholder intention a suspending lookup of its language-server action adapter for a
 * given project, file and editor.
 */
package dev.codeaction.ide.lsp.features.codeAction

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter

/**
 * Passes the three arguments straight through and returns the shared resolver's nullable result
 * unchanged.
 */
internal suspend fun LanguageServerPlaceholderIntention.resolveAdapter(
    project: Project,
    file: PsiFile,
    editor: Editor,
): LanguageServerActionAdapter? = resolveLanguageServerActionAdapter(
    project,
    file,
    editor,
)
