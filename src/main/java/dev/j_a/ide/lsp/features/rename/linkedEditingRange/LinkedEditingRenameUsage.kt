package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.refactoring.rename.api.PsiRenameUsage

/** One linked editing range of [file]. */
class LinkedEditingRenameUsage(override val file: PsiFile, override val range: TextRange) : PsiRenameUsage
