// Stand-in for the IntelliJ Platform language code insight handlers (e.g. `codeInsight.gotoSuper`): used for the
// files they are valid for.
package com.intellij.lang

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface LanguageCodeInsightActionHandler : CodeInsightActionHandler {
    fun isValidFor(editor: Editor, file: PsiFile): Boolean
}
