package dev.j_a.ide.lsp

import com.intellij.codeInsight.hints.*
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider as DeclarativeProvider
import com.intellij.codeInsight.hints.declarative.InlayTreeSinkImpl
import com.intellij.codeInsight.hints.declarative.OwnBypassCollector
import com.intellij.ide.hierarchy.*
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.*
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.navigation.*
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.*
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.platform.backend.documentation.*
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.ColorChooserService
import com.intellij.util.indexing.FindSymbolParameters
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Point
import java.awt.event.MouseEvent
import java.util.concurrent.CompletableFuture.completedFuture
import javax.swing.JLabel

/** Answers the view requests with what a test sets in [answers]. */
class ViewServer : FakeServer() {
    /**
     * Keyed by request name; some keys differ from the lsp4j method names, such as "incomingCalls"
     * and "supertypes".
     */
    val answers = HashMap<String, Any?>()

    init {
        capabilities.apply {
            // Advertised so the client sends each tested request; inlay hints declare
            // resolveProvider, which allows resolveInlayHint calls.
            colorProvider = Either.forLeft(true); documentSymbolProvider = Either.forLeft(true); hoverProvider = Either.forLeft(true)
            foldingRangeProvider = Either.forLeft(true); callHierarchyProvider = Either.forLeft(true); typeHierarchyProvider = Either.forLeft(true)
            inlayHintProvider = Either.forRight(InlayHintRegistrationOptions().apply { resolveProvider = true }); workspaceSymbolProvider = Either.forLeft(true)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> answer(method: String, params: Any?) = completedFuture(answers[method] as T).also { record(method, params) }

    override fun documentColor(params: DocumentColorParams) = answer<List<ColorInformation>>("documentColor", params)
    override fun colorPresentation(params: ColorPresentationParams) = answer<List<ColorPresentation>>("colorPresentation", params)
    override fun documentSymbol(params: DocumentSymbolParams) = answer<List<Either<SymbolInformation, DocumentSymbol>>>("documentSymbol", params)
    override fun hover(params: HoverParams) = answer<Hover>("hover", params)
    override fun foldingRange(params: FoldingRangeRequestParams) = answer<List<FoldingRange>>("foldingRange", params)
    override fun prepareCallHierarchy(params: CallHierarchyPrepareParams) = answer<List<CallHierarchyItem>>("prepareCallHierarchy", params)
    override fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams) = answer<List<CallHierarchyIncomingCall>>("incomingCalls", params)
    override fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams) = answer<List<CallHierarchyOutgoingCall>>("outgoingCalls", params)
    override fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams) = answer<List<TypeHierarchyItem>>("prepareTypeHierarchy", params)
    override fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams) = answer<List<TypeHierarchyItem>>("supertypes", params)
    override fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams) = answer<List<TypeHierarchyItem>>("subtypes", params)
    override fun inlayHint(params: InlayHintParams) = answer<List<InlayHint>>("inlayHint", params)
    override fun resolveInlayHint(params: InlayHint) = answer<InlayHint>("resolveInlayHint", params)
    override fun symbol(params: WorkspaceSymbolParams) = answer<Either<List<out SymbolInformation>, List<out WorkspaceSymbol>>>("symbol", params)
    override fun resolveWorkspaceSymbol(params: WorkspaceSymbol) = answer<WorkspaceSymbol>("resolveWorkspaceSymbol", params)
}

class ViewsTest {
    private val server = ViewServer()
    /**
     * JUnit creates a new test instance for each test by default, so each test gets its own server
     * and started fixture.
     */
    private val f = Fixture(newServer = { server }).also { it.start() }
    private val ans = server.answers
    private val uri = "file://${f.dir}/a.txt"
    private val psiFile = f.file.findPsiFile(f.project)!!
    /**
     * A getter, so each use reads the editor selected at that moment, which changes after
     * navigation.
     */
    private val editor get() = FileEditorManager.getInstance(f.project).selectedTextEditor!!
    /**
     * Looks up extension point names under the "com.intellij." prefix.
     */
    private fun <T : Any> extensions(name: String) = ExtensionPointName<T>("com.intellij.$name").extensionList
    private fun range(line: Int, start: Int, end: Int) = Range(Position(line, start), Position(line, end))

    /**
     * A minimal element with a zero-width range at offset, for providers that take their position
     * from an element.
     */
    private fun elementAt(offset: Int): PsiElement = object : UserDataHolderBase(), PsiElement {
        override fun getProject() = f.project
        override fun getContainingFile() = psiFile
        override fun getTextRange() = TextRange(offset, offset)
    }

    /**
     * Answers only the PSI file and the element at offset; every other key gets null.
     */
    private fun context(offset: Int) = DataContext { mapOf(CommonDataKeys.PSI_FILE.name to psiFile, CommonDataKeys.PSI_ELEMENT.name to elementAt(offset))[it] }

    /**
     * Runs the test body and then closes the fixture, also when the body throws.
     */
    private fun <T> closing(block: () -> T): T = f.use { block() }

    @Test
    fun `colours show as swatches and a picked colour is written as the server presents it`() = closing {
        ans["documentColor"] = listOf(ColorInformation(range(0, 0, 5), Color(1.0, 0.0, 0.0, 1.0)))
        ans["colorPresentation"] = listOf(ColorPresentation("green", TextEdit(range(0, 0, 5), "green")))
        val sink = InlayHintsSink()
        val provider = extensions<InlayHintsProviderFactory>("codeInsight.inlayProviderFactory").single().getProvidersInfoForLanguage(psiFile.language).single()
        @Suppress("UNCHECKED_CAST")
        (provider as InlayHintsProvider<Any>).getCollectorFor(psiFile, editor, provider.createSettings(), sink)!!.collect(psiFile, editor, sink)
        assertEquals(listOf(0), sink.inlineElements.map { it.offset })
        ColorChooserService.getInstance().answer = { java.awt.Color.GREEN }
        // The stubbed chooser returns green, so clicking the swatch sends colorPresentation with
        // red 0, green 1, blue 0 and alpha 1.
        sink.inlineElements.single().presentation.mouseClicked(MouseEvent(JLabel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false), Point())
        assertEquals(Color(0.0, 1.0, 0.0, 1.0), (server.next("colorPresentation") as ColorPresentationParams).color)
        // The edit lands later, so this waits up to 50 times 100 ms while the text still starts
        // with "hello".
        repeat(50) { if (editor.document.text.startsWith("hello")) Thread.sleep(100) }
        assertEquals("#00ff00\nworld\n", editor.document.text)
    }

    @Test
    fun `the structure view shows the document symbols as a tree that navigates`() = closing {
        val child = DocumentSymbol("b", SymbolKind.Field, range(1, 0, 5), range(1, 2, 3))
        ans["documentSymbol"] = listOf(Either.forRight<SymbolInformation, DocumentSymbol>(DocumentSymbol("A", SymbolKind.Class, range(0, 0, 5), range(0, 0, 1), null, listOf(child))))
        val builder = extensions<PsiStructureViewFactory>("lang.psiStructureViewFactory").single().getStructureViewBuilder(psiFile)
        val a = (builder as TreeBasedStructureViewBuilder).createStructureViewModel(editor).root.children.single()
        // Symbol names become the presentable texts, and children nest under their parent.
        assertEquals("A" to listOf("b"), a.presentation.presentableText to a.children.map { it.presentation.presentableText })
        f.edt { (a.children.single() as Navigatable).navigate(true) }
        // Navigating the child through f.edt moves the caret to the start of its selection range.
        assertEquals(8, editor.caretModel.offset)
    }

    @Test
    fun `documentation is the hover at the offset, as HTML`() = closing {
        ans["hover"] = Hover(MarkupContent(MarkupKind.MARKDOWN, "a *b*\n\n```\nint x;\n```"))
        val target = extensions<DocumentationTargetProvider>("platform.backend.documentation.targetProvider").single().documentationTargets(psiFile, 7).single()
        // The Markdown hover comes back as HTML, and the fenced block becomes a pre and code
        // block.
        assertEquals("a *b*\n<p><pre><code>int x;\n</code></pre>", documentationHtml(target))
        assertEquals(Position(1, 1), (server.next("hover") as HoverParams).position)
    }

    @Test
    fun `fold regions come from foldingRange, asked with the server's uri`() = closing {
        ans["foldingRange"] = listOf(FoldingRange(0, 1).apply { kind = FoldingRangeKind.Imports })
        val regions = extensions<FoldingBuilderEx>("lang.foldingBuilder").single().buildFoldRegions(psiFile, editor.document, false)
        assertEquals(listOf(Triple(TextRange(5, 11), "...", true)), regions.map { Triple(it.range, it.placeholderText, it.collapsedByDefault) })
        // The request carries the server's uri for a.txt.
        assertEquals(uri, (server.next("foldingRange") as FoldingRangeRequestParams).textDocument.uri)
    }

    private fun children(browser: HierarchyBrowser, type: String): List<String> {
        // The browser is switched to the given view type before its tree structure is read, and
        // the root's children are compared by their toString.
        val structure = (browser as HierarchyBrowserBaseEx).apply { changeView(type) }.treeStructure!!
        return structure.getChildElements(structure.rootElement).map { it.toString() }
    }

    @Test
    fun `the call hierarchy shows callers and callees`() = closing {
        // All items share one range, so only the name tells them apart in the views.
        fun item(name: String) = CallHierarchyItem(name, SymbolKind.Function, uri, range(0, 0, 5), range(0, 0, 5))
        ans["prepareCallHierarchy"] = listOf(item("f"))
        ans["incomingCalls"] = listOf(CallHierarchyIncomingCall(item("caller"), listOf()))
        ans["outgoingCalls"] = listOf(CallHierarchyOutgoingCall(item("callee"), listOf()))
        val provider = extensions<HierarchyProvider>("callHierarchyProvider").single()
        // The target comes from the element at offset 7, which the prepare request sends as
        // position (1, 1).
        val browser = provider.createHierarchyBrowser(provider.getTarget(context(7))!!).also { provider.browserActivated(it) }
        assertEquals(Position(1, 1), (server.next("prepareCallHierarchy") as CallHierarchyPrepareParams).position)
        // Callers come from incomingCalls, and callees from outgoingCalls.
        assertEquals(listOf("caller"), children(browser, CallHierarchyBrowserBase.getCallerType()))
        assertEquals(listOf("callee"), children(browser, CallHierarchyBrowserBase.getCalleeType()))
    }

    @Test
    fun `the type hierarchy shows subtypes and supertypes`() = closing {
        fun item(name: String) = TypeHierarchyItem(name, SymbolKind.Class, uri, range(0, 0, 5), range(0, 0, 5))
        ans["prepareTypeHierarchy"] = listOf(item("T"))
        ans["supertypes"] = listOf(item("Super"))
        ans["subtypes"] = listOf(item("Sub"))
        val provider = extensions<HierarchyProvider>("typeHierarchyProvider").single()
        val browser = provider.createHierarchyBrowser(provider.getTarget(context(0))!!).also { provider.browserActivated(it) }
        // The view the browser opens with lists the subtypes.
        assertEquals(listOf("Sub"), children(browser, (browser as HierarchyBrowserBaseEx).currentViewType!!))
        assertEquals(listOf("Super"), children(browser, TypeHierarchyBrowserBase.getSupertypesHierarchyType()))
    }

    private fun hints(): List<String> {
        val sink = InlayTreeSinkImpl()
        // Asks only the providers whose collector is an OwnBypassCollector; each hint becomes its
        // text and tooltip joined by a space.
        extensions<DeclarativeProvider>("codeInsight.declarativeInlayProvider").forEach { (it.createCollector(psiFile, editor) as? OwnBypassCollector)?.collectHintsForFile(psiFile, sink) }
        return sink.hints.map { "${it.text} ${it.tooltip}" }
    }

    @Test
    fun `inlay hints resolve their tooltips and are asked again after a refresh`() = closing {
        ans["inlayHint"] = listOf(InlayHint(Position(0, 5), Either.forLeft(": int")).apply { kind = InlayHintKind.Type })
        ans["resolveInlayHint"] = InlayHint(Position(0, 5), Either.forLeft(": int")).apply { setTooltip("the type") }
        // The hint has no tooltip of its own, so "the type" comes from resolveInlayHint.
        assertEquals(listOf(": int the type"), hints())
        ans["inlayHint"] = listOf(InlayHint(Position(0, 0), Either.forLeft("p:")).apply { setTooltip("x") })
        // Changing the answer alone is not enough: the earlier hints keep showing until the server
        // sends a refresh.
        assertEquals(listOf(": int the type"), hints())
        server.client.refreshInlayHints().get()
        // After refreshInlayHints the hints are requested again, and the new hint shows its own
        // tooltip, "x".
        assertEquals(listOf("p: x"), hints())
    }

    @Test
    fun `type info is the hover of the expression at the caret`() = closing {
        ans["hover"] = Hover(MarkupContent(MarkupKind.PLAINTEXT, "int x"))
        val provider = extensions<ExpressionTypeProvider<PsiElement>>("codeInsight.typeInfo").single()
        // The hover at the element's position becomes the type hint text.
        assertEquals(listOf("int x"), provider.getExpressionsAt(elementAt(2)).map { provider.getInformationHint(it) })
    }

    @Test
    fun `go to class finds workspace symbols by name and resolves their location`() = closing {
        val symbol = WorkspaceSymbol("A", SymbolKind.Class, Either.forRight(WorkspaceSymbolLocation(uri)))
        // Both symbols carry only a uri, and the function shares the class's location.
        ans["symbol"] = Either.forRight<List<SymbolInformation>, List<WorkspaceSymbol>>(listOf(symbol, WorkspaceSymbol("f", SymbolKind.Function, symbol.location)))
        ans["resolveWorkspaceSymbol"] = WorkspaceSymbol("A", SymbolKind.Class, Either.forLeft(Location(uri, range(1, 2, 3))))
        val contributor = extensions<ChooseByNameContributorEx>("gotoClassContributor").single()
        val (names, items) = ArrayList<String>() to ArrayList<NavigationItem>()
        val scope = GlobalSearchScope.allScope(f.project)
        contributor.processNames({ names.add(it) }, scope, null)
        contributor.processElementsWithName("A", { items.add(it) }, FindSymbolParameters("A", "A", scope))
        f.edt { items.single().navigate(true) }
        // Only the class "A" is offered as a name, although the answer also holds the function
        // "f"; navigating to it puts the caret at offset 8.
        assertEquals(listOf("A") to 8, names to editor.caretModel.offset)
    }
}
