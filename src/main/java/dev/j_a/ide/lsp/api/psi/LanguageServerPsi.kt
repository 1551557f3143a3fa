package dev.j_a.ide.lsp.api.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import javax.swing.Icon

/** What the PSI of a file is like, for the features that must tell parsed files from files without a parser. */
object LanguageServerPSI {
    /** Whether the file's PSI is a single leaf that spans its text, as files without a parser (plain text, TextMate) have. */
    fun isSingleElementFile(file: PsiFile): Boolean =
        file.children.singleOrNull()?.let { it.children.isEmpty() && it.textRange == file.textRange } ?: false

    /** Whether the element belongs to a parsed file, so that it can stand for itself. */
    fun isRealPsiFile(element: PsiElement): Boolean = element.containingFile?.let { !isSingleElementFile(it) } ?: false
}

/** An element for a range of a file that the file's PSI has no element for, e.g. a place a language server named. */
open class LanguageServerFakePsiElement(
    private val file: PsiFile,
    private val range: TextRange,
    private val elementName: String?,
    private val icon: Icon?,
) : UserDataHolderBase(), PsiElement {
    /**
     * The project always comes from the file, which is never null here.
     */
    override fun getProject(): Project = file.project
    override fun getContainingFile(): PsiFile = file
    /**
     * The range is fixed when the element is made; later edits to the file do not move it.
     */
    override fun getTextRange(): TextRange = range
    override fun getIcon(flags: Int): Icon? = icon
    /**
     * With no name, the range is shown instead: TextRange(3, 8) prints as "(3,8)".
     */
    override fun toString(): String = elementName ?: range.toString()
}

/**
 * This adds PsiNamedElement. The name is the one passed in and may be null, so getName can return
 * null.
 */
open class NamedLanguageServerFakePsiElement(file: PsiFile, range: TextRange, private val elementName: String?, icon: Icon?) :
    LanguageServerFakePsiElement(file, range, elementName, icon), PsiNamedElement {
    override fun getName(): String? = elementName
}
