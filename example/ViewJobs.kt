// The example's view jobs: each asks what plugin.xml registers, as IntelliJ would, and prints the result as text
// (trees indented, positions as path:line:column).
package example

import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsProviderFactory
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.declarative.InlayTreeSinkImpl
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.OwnBypassCollector
import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase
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
import com.intellij.openapi.editor.Document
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
import com.intellij.platform.backend.documentation.computeHtml
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.ColorChooserService
import com.intellij.util.indexing.FindSymbolParameters
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DocumentSymbol
import java.awt.Color
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JLabel

/** The element at [offset], as a language's PSI would give it; the stand-in's PSI is the whole file. */
fun elementAt(psiFile: PsiFile, offset: Int): PsiElement = object : UserDataHolderBase(), PsiElement {
    override fun getProject() = psiFile.project
    override fun getContainingFile() = psiFile
    override fun getTextRange() = TextRange(offset, offset)
}

private fun <T : Any> extensions(name: String) = ExtensionPointName<T>("com.intellij.$name").extensionList

/** Runs a view job at the caret (`line:column` in [args] where the job needs a position); false if [job] is none. */
fun viewJob(project: Project, file: VirtualFile, job: String, args: List<String>): Boolean {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val document = editor.document
    val psiFile = file.findPsiFile(project)!!
    val root = project.guessProjectDir()!!
    fun at(f: VirtualFile, d: Document, offset: Int): String {
        val line = d.getLineNumber(offset)
        return "${VfsUtilCore.getRelativePath(f, root) ?: f.path}:${line + 1}:${offset - d.getLineStartOffset(line) + 1}"
    }
    fun at(offset: Int) = at(file, document, offset)
    fun navigate(target: Navigatable): String {
        ApplicationManager.getApplication().invokeAndWait { target.navigate(true) }
        val selected = FileEditorManager.getInstance(project).selectedTextEditor!!
        return "-> " + at(selected.virtualFile!!, selected.document, selected.caretModel.offset)
    }
    args.firstOrNull()?.takeIf { ':' in it }?.let { position ->
        val (line, column) = position.split(':').map { it.toInt() - 1 }
        editor.caretModel.moveToOffset(document.getLineStartOffset(line) + column)
    }
    val offset = editor.caretModel.offset
    val element = elementAt(psiFile, offset)
    val context = DataContext { id ->
        mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.PSI_FILE.name to psiFile,
            CommonDataKeys.PSI_ELEMENT.name to element)[id]
    }
    fun printHierarchy(title: String, browser: HierarchyBrowserBaseEx, type: String) {
        browser.changeView(type)
        println(title)
        val structure = browser.treeStructure ?: return println("  (none)")
        fun walk(node: HierarchyNodeDescriptor, depth: Int) {
            node.update()
            println("  ".repeat(depth + 1) + node.highlightedText + "  " + navigate(node as Navigatable))
            if (depth < 3) runCatching { structure.getChildElements(node) }
                .onFailure { println("  ".repeat(depth + 2) + "(server error: ${it.message})") }
                .getOrNull()?.forEach { walk(it as HierarchyNodeDescriptor, depth + 1) }
        }
        walk(structure.rootElement as HierarchyNodeDescriptor, 0)
    }
    when (job) {
        "colors" -> {
            val sink = InlayHintsSink()
            for (provider in extensions<InlayHintsProviderFactory>("codeInsight.inlayProviderFactory").flatMap { it.getProvidersInfoForLanguage(psiFile.language) }) {
                @Suppress("UNCHECKED_CAST")
                (provider as InlayHintsProvider<Any>).getCollectorFor(psiFile, editor, provider.createSettings(), sink)?.collect(psiFile, editor, sink)
            }
            sink.inlineElements.forEach { println("${at(it.offset)} ${it.presentation}") }
            val picked = args.firstOrNull { it.startsWith("#") } ?: return true
            val rgba = picked.removePrefix("#").chunked(2).map { it.toInt(16) }
            ColorChooserService.getInstance().answer = { Color(rgba[0], rgba[1], rgba[2], rgba.getOrElse(3) { 255 }) }
            val before = document.text
            sink.inlineElements.first().presentation.mouseClicked(MouseEvent(JLabel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false), Point())
            repeat(100) { if (document.text == before) Thread.sleep(100) }
            println("after picking $picked:\n" + document.text)
        }
        "structure" -> {
            val builder = extensions<PsiStructureViewFactory>("lang.psiStructureViewFactory").firstNotNullOf { it.getStructureViewBuilder(psiFile) }
            val model = (builder as TreeBasedStructureViewBuilder).createStructureViewModel(editor)
            fun walk(element: TreeElement, depth: Int) {
                for (child in element.children) {
                    val kind = ((child as StructureViewTreeElement).value as? DocumentSymbol)?.kind
                    println("  ".repeat(depth) + child.presentation.presentableText + (child.presentation.locationString?.let { " : $it" } ?: "") +
                        "  [$kind]  " + navigate(child))
                    walk(child, depth + 1)
                }
            }
            walk(model.root, 0)
        }
        "documentation" -> extensions<DocumentationTargetProvider>("platform.backend.documentation.targetProvider")
            .flatMap { it.documentationTargets(psiFile, offset) }.forEach { println(runBlocking { it.computeHtml() }) }
        "folding" -> extensions<FoldingBuilderEx>("lang.foldingBuilder").flatMap { it.buildFoldRegions(psiFile, document, false).toList() }.forEach {
            println("${at(it.range.startOffset)}..${at(it.range.endOffset).substringAfter(':')} \"${it.placeholderText}\" collapsed=${it.collapsedByDefault}")
        }
        "callHierarchy" -> for (provider in extensions<HierarchyProvider>("callHierarchyProvider")) {
            val browser = provider.createHierarchyBrowser(provider.getTarget(context) ?: continue) as HierarchyBrowserBaseEx
            provider.browserActivated(browser)
            printHierarchy("callers:", browser, CallHierarchyBrowserBase.getCallerType())
            printHierarchy("callees:", browser, CallHierarchyBrowserBase.getCalleeType())
        }
        "typeHierarchy" -> for (provider in extensions<HierarchyProvider>("typeHierarchyProvider")) {
            val browser = provider.createHierarchyBrowser(provider.getTarget(context) ?: continue) as HierarchyBrowserBaseEx
            provider.browserActivated(browser)
            printHierarchy("supertypes:", browser, TypeHierarchyBrowserBase.getSupertypesHierarchyType())
            printHierarchy("subtypes:", browser, TypeHierarchyBrowserBase.getSubtypesHierarchyType())
        }
        "inlayHints" -> {
            val sink = InlayTreeSinkImpl()
            for (provider in extensions<com.intellij.codeInsight.hints.declarative.InlayHintsProvider>("codeInsight.declarativeInlayProvider")) {
                (provider.createCollector(psiFile, editor) as? OwnBypassCollector)?.collectHintsForFile(psiFile, sink)
            }
            sink.hints.sortedBy { (it.position as InlineInlayPosition).offset }.forEach {
                println("${at((it.position as InlineInlayPosition).offset)} \"${it.text}\"" + (it.tooltip?.let { t -> "  tooltip: $t" } ?: ""))
            }
        }
        "typeInfo" -> for (provider in extensions<ExpressionTypeProvider<PsiElement>>("codeInsight.typeInfo")) {
            provider.getExpressionsAt(element).forEach { println(provider.getInformationHint(it)) }
        }
        "gotoClass", "gotoSymbol" -> {
            val name = args.firstOrNull() ?: error("$job needs a name")
            val contributors = extensions<ChooseByNameContributorEx>(if (job == "gotoClass") "gotoClassContributor" else "gotoSymbolContributor")
            val names = sortedSetOf<String>()
            contributors.forEach { it.processNames({ n -> names.add(n) }, GlobalSearchScope.allScope(project), null) }
            println("names: " + names.joinToString())
            val renderers = extensions<ModuleRendererFactory>("moduleRendererFactory")
            for (contributor in contributors) {
                contributor.processElementsWithName(name, { item ->
                    val location = renderers.firstOrNull { it.handles(item) }?.getModuleTextWithIcon(item)
                    println("${item.name} ${item.presentation.locationString.orEmpty()}  in $location  " + navigate(item))
                    true
                }, FindSymbolParameters(name, name, GlobalSearchScope.allScope(project)))
            }
        }
        else -> return false
    }
    return true
}
