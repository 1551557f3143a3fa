// The navigation jobs of the example: each asks what plugin.xml registers at the caret (line:column) and prints
// the places found as path:line:column and their text.
package example

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandler
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactory
import com.intellij.codeInsight.navigation.actions.TypeDeclarationPlaceAwareProvider
import com.intellij.find.findUsages.*
import com.intellij.find.usages.api.*
import com.intellij.find.usages.symbol.SymbolSearchTargetFactory
import com.intellij.model.Symbol
import com.intellij.lang.LanguageCodeInsightActionHandler
import com.intellij.model.psi.*
import com.intellij.navigation.NavigatableSymbol
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.*
import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.intellij.usages.UsageTargetProvider
import com.intellij.util.Processor
import dev.j_a.ide.lsp.api.*

private fun <T : Any> extensions(name: String) = ExtensionPointName<T>("com.intellij.$name").extensionList

/**
 * Formats a range as `path:line:column` followed by its text. When the text spans lines, the end
 * position follows `..` instead of the text.
 */
private fun where(file: VirtualFile, range: TextRange): String {
    // `!!` throws for a file without a document.
    val document = file.findDocument()!!
    fun at(offset: Int) = document.getLineNumber(offset).let { "${it + 1}:${offset - document.getLineStartOffset(it) + 1}" }
    val text = document.getText(range)
    // An empty range prints just the position and a space.
    return "${file.path}:${at(range.startOffset)} " + if ('\n' in text) "..${at(range.endOffset)}" else text
}

/**
 * The element's own file and text range are used, so usages in other files print with their own
 * paths.
 */
private fun where(element: PsiElement) = where(element.containingFile.virtualFile, element.textRange)

/** Prints where the caret of the selected editor is, with the word there. */
private fun printCaret(project: Project) {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val text = editor.document.charsSequence
    // The word runs from the caret to the first non-identifier character, or to the end of the
    // text. A caret on a space gives an empty word.
    val end = (editor.caretModel.offset until text.length).firstOrNull { !text[it].isJavaIdentifierPart() } ?: text.length
    println("caret: " + where(editor.virtualFile!!, TextRange(editor.caretModel.offset, end)))
}

fun navigationJob(project: Project, file: VirtualFile, job: String, position: String) {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val (line, column) = position.split(':').map { it.toInt() - 1 }
    val offset = editor.document.getLineStartOffset(line) + column
    // The caret is moved before any lookup, since the action and several handlers read the
    // editor's caret rather than [offset].
    editor.caretModel.moveToOffset(offset)
    val psiFile = file.findPsiFile(project)!!
    // first() throws when no server configuration exists. Only `implementations` uses it, for its
    // syntax support.
    val configuration = LanguageServerManager.getInstance(project).serverConfigurations().first()
    when (job) {
        "declaration" -> {
            // Go to Declaration gets a data context of project, editor, PSI file and file.
            val keys = CommonDataKeys.run { mapOf(PROJECT.name to project, EDITOR.name to editor, PSI_FILE.name to psiFile, VIRTUAL_FILE.name to file) }
            ApplicationManager.getApplication().invokeAndWait {
                // The action runs on the dispatch thread. Its result is seen only in the caret
                // printed afterwards.
                if (!ActionManager.getInstance().tryToExecute("LanguageServer.GotoDeclaration", DataContext { keys[it] })) println("no Go to Declaration for this file")
            }
            printCaret(project)
        }
        "definition" -> extensions<ImplicitReferenceProvider>("psi.implicitReferenceProvider")
            .mapNotNull { it.getImplicitReference(psiFile, offset) }.flatMap { it.resolveReference() }
            .flatMap { (it as NavigatableSymbol).getNavigationTargets(project) }
            .forEach { target -> target.navigationRequest()!!.let { println(where(it.file, TextRange(it.offset, it.offset)) + target.computePresentation().presentableText) } }
        "typeDefinition" -> extensions<TypeDeclarationPlaceAwareProvider>("typeDeclarationProvider")
            .flatMap { it.getSymbolTypeDeclarations(psiFile, editor, offset).orEmpty().filterNotNull() }.forEach { println(where(it)) }
        "implementations" -> {
            val syntax = configuration.descriptor.clientCustomization.languageSyntaxSupport
            // Finds the range at the offset and then its name identifier element. If either lookup
            // is null, the job prints `nothing at` and ends.
            val element = syntax.findElementRange(psiFile, offset)?.let { syntax.findNameIdentifierElement(psiFile, it, true) } ?: return println("nothing at $position")
            // Each definition found for that element is printed with its path and position.
            DefinitionsScopedSearch.search(element).findAll().forEach { println(where(it)) }
        }
        "super" -> {
            // Only handlers valid for this editor and file are kept. Each one that is kept is
            // invoked, and its effect shows in the caret printed afterwards.
            val handlers = extensions<LanguageCodeInsightActionHandler>("codeInsight.gotoSuper").filter { it.isValidFor(editor, psiFile) }
            if (handlers.isEmpty()) println("no Go to Super for this file")
            // The handlers are invoked on the dispatch thread.
            ApplicationManager.getApplication().invokeAndWait { handlers.forEach { it.invoke(project, editor, psiFile) } }
            printCaret(project)
        }
        "references" -> {
            // For each symbol declared at the offset, the first search target factory that handles
            // it runs the usage search. Declarations without such a factory are skipped.
            for (declaration in extensions<PsiSymbolDeclarationProvider>("psi.symbolDeclarationProvider").flatMap { it.getDeclarations(psiFile, offset) }) {
                val target = extensions<SymbolSearchTargetFactory<Symbol>>("lang.symbolSearchTarget")
                    .firstNotNullOfOrNull { it.searchTarget(project, declaration.getSymbol()) } ?: continue
                println("usages of ${target.getUsageHandler().getSearchString()} (search target):")
                // The results are cast to PsiUsage, and each prints with its file, range and usage
                // type.
                UsageSearcher.search(UsageSearchParameters(project, target))
                    .forEach { (it as PsiUsage).let { usage -> println("  " + where(usage.file.virtualFile, usage.range) + " (${usage.usageType})") } }
            }
            // Separately, each usage target at the caret is cast to a PSI element adapter and
            // searched with the first find-usages factory that accepts it.
            for (target in extensions<UsageTargetProvider>("usageTargetProvider").flatMap { it.getTargets(editor, psiFile).orEmpty().toList() }) {
                val element = (target as PsiElement2UsageTargetAdapter).element
                val factory = extensions<FindUsagesHandlerFactory>("findUsagesHandlerFactory").firstOrNull { it.canFindUsages(element) } ?: continue
                println("usages of ${where(element)} (usage target):")
                // The processor prints each usage and returns true, so the search goes on through
                // all of them.
                factory.createFindUsagesHandler(element, false)!!
                    .processElementUsages(element, Processor { println("  " + where(it.element!!)); true }, FindUsagesOptions(project))
            }
        }
        "highlight" -> extensions<HighlightUsagesHandlerFactory>("highlightUsagesHandlerFactory")
            .mapNotNull { it.createHighlightUsagesHandler(editor, psiFile) }.forEach { handler ->
                handler.highlightUsages()
                // highlightUsages runs first because it fills the read and write ranges printed
                // here.
                handler.readUsages.forEach { println("read  " + where(file, it)) }
                handler.writeUsages.forEach { println("write " + where(file, it)) }
            }
        "selection" -> extensions<ExtendWordSelectionHandler>("extendWordSelectionHandler").filter { it.canSelect(psiFile) }
            .flatMap { it.select(psiFile, editor.document.charsSequence, offset, editor).orEmpty() }.forEach { println(where(file, it)) }
    }
}
