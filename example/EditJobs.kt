// The example's editing jobs: each runs what plugin.xml registers at the caret, as IntelliJ would, and prints the result.
@file:Suppress("UNCHECKED_CAST")

package example

import com.intellij.codeInsight.completion.*
import com.intellij.lang.ImportOptimizer
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.parameterInfo.*
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.documentation.LookupElementDocumentationTargetProvider
import com.intellij.platform.backend.documentation.documentationHtml
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.refactoring.rename.RenamerFactory
import java.io.File

/** Runs an editing job at the `line:column` (1-based) of its first argument; false when [job] is none of them. */
fun editJob(project: Project, file: VirtualFile, job: String, args: List<String>, dir: String, extensions: Set<String>): Boolean {
    // The job works on the selected editor's document and on the PSI of [file]. Both lookups use
    // `!!`, so they throw when no text editor is selected or the file has no PSI.
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val document = editor.document
    val psiFile = PsiManager.getInstance(project).findFile(file)!!
    // Converts a 1-based `line:column` to a document offset. For example, `3:5` gives the start
    // offset of line index 2 plus 4. A text without a colon fails when the split list is
    // destructured.
    fun offset(position: String) = position.split(':').map { it.toInt() - 1 }.let { (line, column) -> document.getLineStartOffset(line) + column }
    // This is the inverse of offset. Offset 10 on a line that starts at offset 6, the line's index
    // being n, prints as `n+1:5`.
    fun position(offset: Int) = document.getLineNumber(offset).let { "${it + 1}:${offset - document.getLineStartOffset(it) + 1}" }
    // Each document change goes through a named write command, so it runs under the write lock as
    // one undoable step.
    fun write(name: String, action: () -> Unit) = WriteCommandAction.runWriteCommandAction(project, name, null, action)
    // A first argument is taken as the caret position only when it holds a colon. Otherwise the
    // caret stays where the editor has it, so format and imports work from the current caret.
    args.firstOrNull()?.takeIf { ':' in it }?.let { editor.caretModel.moveToOffset(offset(it)) }
    // The caret offset is read once here. The insertion made by `tokens` does not change this
    // value.
    val caret = editor.caretModel.offset
    // Prints the annotations that each external annotator produces for the whole file.
    fun highlight() {
        // Each annotator runs its three phases in order: collect from the editor's state, annotate
        // from that, then apply into a fresh holder.
        for (annotator in ExternalAnnotator.EP_NAME.extensionList as List<ExternalAnnotator<Any, Any>>) {
            // If collect or annotate returns null, that annotator is skipped.
            val result = annotator.collectInformation(psiFile, editor, false)?.let { annotator.doAnnotate(it) } ?: continue
            // Annotations that share a range print as one line. The line holds the start position,
            // the length, and, for each annotation, the part of its text attributes' string form
            // after the last dot.
            AnnotationHolder().also { annotator.apply(psiFile, result, it) }.annotations.groupBy { it.range }.forEach { (range, list) ->
                println("${position(range.startOffset)} ${range.length} " + list.joinToString(" ") { "${it.textAttributes}".substringAfterLast('.') })
            }
        }
    }
    when (job) {
        "rename-symbol" -> {
            // The rename's name prompt is answered with the second argument, without any UI. This
            // must be set before performRename asks for it.
            Messages.input = { _, _ -> args[1] }
            // The renamers see a data context with only project, editor and file. Any other key
            // resolves to null.
            val keys = listOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)
            // All factories' renamers are collected and the first one is used. `first()` throws if
            // no factory offers a renamer for this context.
            val renamer = RenamerFactory.EP_NAME.extensionList.flatMap { it.createRenamers { id -> keys.toMap()[id] } }.first()
            println("renamer: " + renamer.getPresentableText())
            // The rename runs on the dispatch thread. A failure is reported by its innermost
            // cause's message instead of ending the job, so the files below still print.
            runCatching { ApplicationManager.getApplication().invokeAndWait { renamer.performRename() } }
                .onFailure { println("[error] " + generateSequence(it) { e -> e.cause }.last().message) }
            // Every file under the project directory with one of the extensions is printed, in
            // path order, so edits made in other files are visible.
            File(dir).walk().filter { it.isFile && it.extension in extensions }.sorted().forEach { println("--- ${it.path}\n" + it.readText()) }
        }
        "format" -> {
            val manager = CodeStyleManager.getInstance(project)
            // With only the position, the whole file is reformatted. With a second `line:column`,
            // only the range from the caret to that position is reformatted.
            write("Reformat Code") { if (args.size < 2) manager.reformat(psiFile) else manager.reformatRange(psiFile, caret, offset(args[1])) }
            println(document.text)
        }
        "imports" -> {
            // The first optimizer that supports the file is used. With none, the job still returns
            // true (handled) after a notice.
            val optimizer = ImportOptimizer.EP_NAME.extensionList.firstOrNull { it.supports(psiFile) } ?: return true.also { println("no import optimizer") }
            // processFile computes the changes under a read action and returns a Runnable. Running
            // that Runnable is a separate write step.
            val apply = runReadAction { optimizer.processFile(psiFile) }
            // The stamp is taken before applying, so the wait below can tell when the document has
            // actually changed.
            val stamp = document.modificationStamp
            write("Optimize Imports") { apply.run() }
            // After five seconds the text prints whether or not a change arrived.
            waitFor(5) { document.modificationStamp != stamp } // a command's edit comes back as workspace/applyEdit
            println(document.text)
        }
        "complete" -> {
            // Every completion contributor adds to the same result set, so items come in
            // contributor order.
            val items = CompletionResultSet().also { result ->
                CompletionContributor.EP.extensionList.forEach { it.fillCompletionVariants(CompletionParameters(editor, psiFile, caret), result) }
            }.elements
            // At most twenty lookup strings are printed, followed by `, ...` when there are more.
            println("completion: " + items.take(20).joinToString { it.lookupString } + if (items.size > 20) ", ..." else "")
            // The item whose trimmed lookup string equals the second argument is chosen. Without a
            // match the first item is chosen, and with no items the job ends as handled.
            val selected = items.firstOrNull { it.lookupString.trim() == args.getOrNull(1) } ?: items.firstOrNull() ?: return true.also { println("no completions") }
            // firstNotNullOf throws when no provider gives a documentation target for the chosen
            // item.
            val target = LookupElementDocumentationTargetProvider.EP_NAME.extensionList.firstNotNullOf { it.documentationTarget(psiFile, selected, caret) }
            // A rendering failure prints in place of the documentation instead of ending the job.
            println("documentation of ${selected.lookupString}:\n" + runCatching { documentationHtml(target) }.getOrElse { "[error] " + it.message })
        }
        "signature" -> {
            val context = CreateParameterInfoContext(editor, psiFile, caret)
            // Only the first registered parameter info handler is asked. It finds the call element
            // at the caret, and showParameterInfo fills the context's items to show.
            val handler = ParameterInfoHandler.EP_NAME.extensionList.first() as ParameterInfoHandler<Any, Any>
            handler.showParameterInfo(handler.findElementForParameterInfo(context) ?: return true.also { println("no parameter info") }, context)
            for (item in context.itemsToShow.orEmpty()) {
                // Each item is rendered through updateUI into its own UI context, which yields the
                // text and the highlighted range.
                val ui = ParameterInfoUIContext(context.hintOwner!!).also { handler.updateUI(item, it) }
                val (text, start, end) = Triple(ui.text!!, ui.highlightStartOffset, ui.highlightEndOffset)
                // The highlighted parameter is wrapped in brackets. Text `a, b` with highlight 3
                // to 4 prints `a, [b]`. A negative start means nothing is highlighted.
                println(if (start < 0) text else text.substring(0, start) + "[" + text.substring(start, end) + "]" + text.substring(end))
            }
        }
        "tokens" -> {
            // Highlights print once. With a second argument, that text is inserted at the caret
            // and highlighting runs again, so the lines before and after typing can be compared.
            highlight()
            if (args.size < 2) return true
            write("Typing") { document.insertString(caret, args[1]) }
            println("after typing ${args[1]} at ${args[0]}:")
            highlight()
        }
        else -> return false
    }
    return true
}
