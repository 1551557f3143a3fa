// The example's editing jobs: each runs what plugin.xml registers at the caret, as IntelliJ would, and prints the result.
package example

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.lang.ImportOptimizer
import com.intellij.lang.annotation.AnnotationHolderImpl
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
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

/** Runs an editing job at `line:column` (1-based) of the first job argument; false when [job] is none of them. */
@Suppress("UNCHECKED_CAST")
fun editJob(project: Project, file: VirtualFile, job: String, args: List<String>, dir: String, extensions: Set<String>): Boolean {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val document = editor.document
    val psiFile = PsiManager.getInstance(project).findFile(file)!!
    fun offset(position: String) = position.split(':').map { it.toInt() - 1 }.let { (line, column) -> document.getLineStartOffset(line) + column }
    fun position(offset: Int) = document.getLineNumber(offset).let { "${it + 1}:${offset - document.getLineStartOffset(it) + 1}" }
    args.firstOrNull()?.takeIf { ':' in it }?.let { editor.caretModel.moveToOffset(offset(it)) }
    val caret = editor.caretModel.offset
    when (job) {
        "rename-symbol" -> {
            Messages.input = { _, _ -> args[1] }
            val context = DataContext { id ->
                mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)[id]
            }
            val renamer = RenamerFactory.EP_NAME.extensionList.flatMap { it.createRenamers(context) }.first()
            println("renamer: " + renamer.getPresentableText())
            runCatching { ApplicationManager.getApplication().invokeAndWait { renamer.performRename() } }
                .onFailure { println("[error] " + generateSequence(it) { e -> e.cause }.last().message) }
            File(dir).walk().filter { it.isFile && it.extension in extensions }.sorted().forEach { println("--- ${it.path}\n" + it.readText()) }
        }
        "format" -> {
            WriteCommandAction.runWriteCommandAction(project, "Reformat Code", null, {
                if (args.size < 2) CodeStyleManager.getInstance(project).reformat(psiFile)
                else CodeStyleManager.getInstance(project).reformatRange(psiFile, caret, offset(args[1]))
            })
            println(document.text)
        }
        "imports" -> {
            val optimizer = ImportOptimizer.EP_NAME.extensionList.first { it.supports(psiFile) }
            val apply = runReadAction { optimizer.processFile(psiFile) }
            WriteCommandAction.runWriteCommandAction(project, "Optimize Imports", null, apply)
            Thread.sleep(2000) // an applied command's edit comes back as workspace/applyEdit
            println(document.text)
        }
        "complete" -> {
            val result = CompletionResultSet()
            CompletionContributor.EP.extensionList.forEach { it.fillCompletionVariants(CompletionParameters(editor, psiFile, caret), result) }
            println("completion: " + result.elements.take(20).joinToString { it.lookupString } + if (result.elements.size > 20) ", ..." else "")
            val selected = result.elements.firstOrNull { it.lookupString.trim() == args.getOrNull(1) } ?: result.elements.first()
            val target = LookupElementDocumentationTargetProvider.EP_NAME.extensionList.firstNotNullOf { it.documentationTarget(psiFile, selected, caret) }
            println("documentation of ${selected.lookupString}:\n" + runCatching { documentationHtml(target) }.getOrElse { "[error] " + it.message })
        }
        "signature" -> {
            val context = CreateParameterInfoContext(editor, psiFile, caret)
            val handler = ParameterInfoHandler.EP_NAME.extensionList.first() as ParameterInfoHandler<Any, Any>
            val owner = handler.findElementForParameterInfo(context) ?: return true.also { println("no parameter info") }
            handler.showParameterInfo(owner, context)
            for (item in context.itemsToShow.orEmpty()) {
                val ui = ParameterInfoUIContext(context.hintOwner!!).also { handler.updateUI(item, it) }
                val text = ui.text!!
                println(if (ui.highlightStartOffset < 0) text else text.substring(0, ui.highlightStartOffset) +
                    "[" + text.substring(ui.highlightStartOffset, ui.highlightEndOffset) + "]" + text.substring(ui.highlightEndOffset))
            }
        }
        "tokens" -> {
            highlight(psiFile, editor, ::position)
            if (args.size > 1) {
                WriteCommandAction.runWriteCommandAction(project, "Typing", null, { document.insertString(caret, args[1]) })
                println("after typing ${args[1]} at ${args[0]}:")
                highlight(psiFile, editor, ::position)
            }
        }
        else -> return false
    }
    return true
}

/** Runs the external annotators of plugin.xml as the daemon would and prints what they highlight. */
@Suppress("UNCHECKED_CAST")
private fun highlight(psiFile: com.intellij.psi.PsiFile, editor: Editor, position: (Int) -> String) {
    for (annotator in ExternalAnnotator.EP_NAME.extensionList as List<ExternalAnnotator<Any, Any>>) {
        val result = annotator.collectInformation(psiFile, editor, false)?.let { annotator.doAnnotate(it) } ?: continue
        val holder = AnnotationHolderImpl().also { annotator.apply(psiFile, result, it) }
        holder.annotations.groupBy { it.range }.forEach { (range, annotations) ->
            println("${position(range.startOffset)} ${range.length} " + annotations.joinToString(" ") { it.textAttributes.toString().substringAfterLast('.') })
        }
    }
}
