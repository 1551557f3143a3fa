// The example's view jobs: each asks what plugin.xml registers, as IntelliJ would, and prints the result as text
// (trees indented, positions as path:line:column).
package example

import com.intellij.codeInsight.hints.*
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider as DeclarativeProvider
import com.intellij.codeInsight.hints.declarative.InlayTreeSinkImpl
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.OwnBypassCollector
import com.intellij.ide.hierarchy.*
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.ModuleRendererFactory
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.ExpressionTypeProvider
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.navigation.ChooseByNameContributorEx
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.platform.backend.documentation.DocumentationTargetProvider
import com.intellij.platform.backend.documentation.documentationHtml
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.ColorChooserService
import com.intellij.util.indexing.FindSymbolParameters
import org.eclipse.lsp4j.DocumentSymbol
import java.awt.Color
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JLabel

/** The element at [offset], as a language's PSI would give it; the stand-in's PSI is the whole file. */
fun elementAt(psiFile: PsiFile, offset: Int): PsiElement = object : UserDataHolderBase(), PsiElement {
    // The element reports an empty range at [offset] in the given file and project. Providers that
    // read its position get the caret and nothing wider.
    override fun getProject() = psiFile.project
    override fun getContainingFile() = psiFile
    override fun getTextRange() = TextRange(offset, offset)
}

private fun <T : Any> extensions(name: String) = ExtensionPointName<T>("com.intellij.$name").extensionList

/** Runs a view job at the caret (`line:column` first in [args] where the job needs one); false if [job] is none. */
fun viewJob(project: Project, file: VirtualFile, job: String, args: List<String>): Boolean {
    val editors = FileEditorManager.getInstance(project)
    val editor = editors.selectedTextEditor!!
    val document = editor.document
    val psiFile = file.findPsiFile(project)!!
    // Formats an offset as a path relative to the project directory plus a 1-based line:column.
    // File and document default to the job's own, and navigate passes another editor's.
    fun at(offset: Int, f: VirtualFile = file, d: com.intellij.openapi.editor.Document = document): String {
        val line = d.getLineNumber(offset)
        return "${VfsUtilCore.getRelativePath(f, project.guessProjectDir()!!)}:${line + 1}:${offset - d.getLineStartOffset(line) + 1}"
    }
    fun navigate(target: Navigatable): String {
        // Navigation runs on the dispatch thread and may select another editor. The result is read
        // from whichever editor is then selected.
        ApplicationManager.getApplication().invokeAndWait { target.navigate(true) }
        return editors.selectedTextEditor!!.let { "-> " + at(it.caretModel.offset, it.virtualFile!!, it.document) }
    }
    // Only a first argument with a colon moves the caret, from 1-based line and column.
    args.firstOrNull()?.takeIf { ':' in it }?.split(':')?.map { it.toInt() - 1 }?.let { (line, column) ->
        editor.caretModel.moveToOffset(document.getLineStartOffset(line) + column)
    }
    val offset = editor.caretModel.offset
    val element = elementAt(psiFile, offset)
    // The data context for hierarchy providers holds project, editor, PSI file and the element at
    // the caret.
    val keys = CommonDataKeys.run { mapOf(PROJECT.name to project, EDITOR.name to editor, PSI_FILE.name to psiFile, PSI_ELEMENT.name to element) }
    fun printHierarchy(title: String, browser: HierarchyBrowserBaseEx, type: String) {
        // The browser is switched to the view type before its tree structure is read. Without a
        // structure, `(none)` prints.
        browser.changeView(type)
        println(title)
        val structure = browser.treeStructure ?: return println("  (none)")
        fun walk(node: HierarchyNodeDescriptor, depth: Int) {
            // Each node is updated before printing so its text is computed, and navigating to it
            // shows where it leads.
            node.update()
            println("  ".repeat(depth + 1) + node.highlightedText + "  " + navigate(node as Navigatable))
            // Children are fetched only above depth 3, so at most four levels print. A failing
            // fetch prints the error and ends that branch.
            if (depth < 3) runCatching { structure.getChildElements(node) }
                .onFailure { println("  ".repeat(depth + 2) + "(server error: ${it.message})") }
                .getOrNull()?.forEach { walk(it as HierarchyNodeDescriptor, depth + 1) }
        }
        walk(structure.rootElement as HierarchyNodeDescriptor, 0)
    }
    // Each registered provider makes a target from the keys. A provider with no target is skipped;
    // the others get a browser that is activated and printed once for each view.
    fun hierarchy(name: String, vararg views: Pair<String, String>) = extensions<HierarchyProvider>(name).forEach { provider ->
        val browser = provider.createHierarchyBrowser(provider.getTarget(DataContext { keys[it] }) ?: return@forEach)
        provider.browserActivated(browser)
        views.forEach { (title, type) -> printHierarchy(title, browser as HierarchyBrowserBaseEx, type) }
    }
    when (job) {
        "colors" -> {
            // One sink collects the hints of every provider for the file's language, and their
            // inline elements print by offset.
            val sink = InlayHintsSink()
            for (provider in extensions<InlayHintsProviderFactory>("codeInsight.inlayProviderFactory").flatMap { it.getProvidersInfoForLanguage(psiFile.language) }) {
                @Suppress("UNCHECKED_CAST")
                (provider as InlayHintsProvider<Any>).getCollectorFor(psiFile, editor, provider.createSettings(), sink)?.collect(psiFile, editor, sink)
            }
            sink.inlineElements.forEach { println("${at(it.offset)} ${it.presentation}") }
            // An optional `#rrggbb` or `#rrggbbaa` is split into hex pairs, so `#ff8000` gives
            // 255, 128, 0, and alpha defaults to 255. Without it, the job ends after listing.
            val rgba = args.firstOrNull()?.removePrefix("#")?.chunked(2)?.map { it.toInt(16) } ?: return true
            // The color chooser is answered with that color, so clicking the first hint changes
            // the document without a dialog.
            ColorChooserService.getInstance().answer = { Color(rgba[0], rgba[1], rgba[2], rgba.getOrElse(3) { 255 }) }
            val before = document.text
            // first() throws when no inline hint was collected.
            sink.inlineElements.first().presentation.mouseClicked(MouseEvent(JLabel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false), Point())
            // Waits up to ten seconds for the text to change.
            repeat(100) { if (document.text == before) Thread.sleep(100) }
            println("after picking ${args[0]}:\n" + document.text)
        }
        "structure" -> {
            // The first factory that gives a builder for the file is used. It is cast to the
            // tree-based builder to reach the model's root.
            val builder = extensions<PsiStructureViewFactory>("lang.psiStructureViewFactory").firstNotNullOf { it.getStructureViewBuilder(psiFile) }
            fun walk(element: TreeElement, depth: Int): Unit = element.children.forEach { child ->
                val kind = ((child as StructureViewTreeElement).value as? DocumentSymbol)?.kind
                val text = child.presentation.presentableText + (child.presentation.locationString?.let { " : $it" } ?: "")
                // Each child prints with its location, its kind and where navigating to it leads,
                // then its own children print one indent deeper.
                println("  ".repeat(depth) + "$text  [$kind]  " + navigate(child))
                walk(child, depth + 1)
            }
            walk((builder as TreeBasedStructureViewBuilder).createStructureViewModel(editor).root, 0)
        }
        "documentation" -> extensions<DocumentationTargetProvider>("platform.backend.documentation.targetProvider")
            .flatMap { it.documentationTargets(psiFile, offset) }.forEach { println(documentationHtml(it)) }
        "folding" -> extensions<FoldingBuilderEx>("lang.foldingBuilder").flatMap { it.buildFoldRegions(psiFile, document, false).toList() }.forEach {
            // The end prints without the path, because substringAfter drops the path and its
            // colon, leaving for example `4:1`.
            println("${at(it.range.startOffset)}..${at(it.range.endOffset).substringAfter(':')} \"${it.placeholderText}\" collapsed=${it.collapsedByDefault}")
        }
        "callHierarchy" -> hierarchy("callHierarchyProvider",
            "callers:" to CallHierarchyBrowserBase.getCallerType(), "callees:" to CallHierarchyBrowserBase.getCalleeType())
        "typeHierarchy" -> hierarchy("typeHierarchyProvider",
            "supertypes:" to TypeHierarchyBrowserBase.getSupertypesHierarchyType(), "subtypes:" to TypeHierarchyBrowserBase.getSubtypesHierarchyType())
        "inlayHints" -> {
            val sink = InlayTreeSinkImpl()
            // Only collectors that are OwnBypassCollector fill the sink. Other providers add
            // nothing.
            extensions<DeclarativeProvider>("codeInsight.declarativeInlayProvider")
                .forEach { (it.createCollector(psiFile, editor) as? OwnBypassCollector)?.collectHintsForFile(psiFile, sink) }
            // Hints are sorted by offset. The cast requires every hint's position to be inline.
            sink.hints.sortedBy { (it.position as InlineInlayPosition).offset }.forEach {
                println("${at((it.position as InlineInlayPosition).offset)} \"${it.text}\"" + (it.tooltip?.let { t -> "  tooltip: $t" } ?: ""))
            }
        }
        "typeInfo" -> extensions<ExpressionTypeProvider<PsiElement>>("codeInsight.typeInfo")
            .forEach { provider -> provider.getExpressionsAt(element).forEach { println(provider.getInformationHint(it)) } }
        "gotoClass", "gotoSymbol" -> {
            // Both jobs need a name as their first argument.
            val name = args.firstOrNull() ?: error("$job needs a name")
            // The contributor set depends on the job: classes for gotoClass, symbols for
            // gotoSymbol.
            val contributors = extensions<ChooseByNameContributorEx>(if (job == "gotoClass") "gotoClassContributor" else "gotoSymbolContributor")
            // Names are collected from each contributor across the whole project scope into a
            // sorted set, so duplicates print once and in order.
            val names = sortedSetOf<String>()
            contributors.forEach { it.processNames({ n -> names.add(n); true }, GlobalSearchScope.allScope(project), null) }
            println("names: " + names.joinToString())
            val renderers = extensions<ModuleRendererFactory>("moduleRendererFactory")
            contributors.forEach {
                // Each item with exactly that name prints with its location string, its module
                // text from the first renderer that handles it, and where navigating to it leads.
                it.processElementsWithName(name, { item ->
                    val location = renderers.firstOrNull { r -> r.handles(item) }?.getModuleTextWithIcon(item)
                    println("${item.name} ${item.presentation.locationString.orEmpty()}  in $location  " + navigate(item))
                    true
                }, FindSymbolParameters(name, name, GlobalSearchScope.allScope(project)))
            }
        }
        else -> return false
    }
    return true
}
