package dev.j_a.ide.lsp

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandler
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactory
import com.intellij.codeInsight.navigation.actions.TypeDeclarationPlaceAwareProvider
import com.intellij.find.findUsages.*
import com.intellij.find.usages.api.*
import com.intellij.find.usages.symbol.SymbolSearchTargetFactory
import com.intellij.model.Symbol
import com.intellij.lang.LanguageCodeInsightActionHandler
import com.intellij.model.psi.*
import com.intellij.openapi.actionSystem.*
import com.intellij.navigation.NavigatableSymbol
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiFile
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageTargetProvider
import com.intellij.util.Processor
import dev.j_a.ide.lsp.api.psi.LanguageServerFakePsiElement
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture as answer
import java.util.concurrent.CompletableFuture.failedFuture

private fun range(line: Int, start: Int, end: Int) = Range(Position(line, start), Position(line, end))

/** Answers the navigation requests with fixed places of `a.txt`, whose "Base" is declared at line 0 and used on lines 1 and 2. */
class NavigationServer : FakeServer() {
    // Set at construction so initialize advertises them; a test can still clear one on the
    // instance before navigate starts it.
    init {
        capabilities.apply {
            setDeclarationProvider(true); setDefinitionProvider(true); setTypeDefinitionProvider(true); setImplementationProvider(true)
            setReferencesProvider(true); setDocumentHighlightProvider(true); setSelectionRangeProvider(true); setTypeHierarchyProvider(true)
        }
    }

    /** The error `textDocument/references` answers, if any. */
    var referencesError: ResponseError? = null

    // A location in the document the request named, ignoring the requested position.
    private fun at(params: TextDocumentPositionParams, line: Int, start: Int, end: Int) = Location(params.textDocument.uri, range(line, start, end))
    // Wraps the locations in the plain Location form of the answer.
    private fun locations(vararg l: Location) = answer(Either.forLeft<List<Location>, List<LocationLink>>(l.toList()))
    private fun item(name: String, uri: String, line: Int) = TypeHierarchyItem(name, SymbolKind.Class, uri, range(line, 0, 20), range(line, 6, 10))

    override fun declaration(params: DeclarationParams) = locations(at(params, 0, 6, 10))
    // A link whose target range 0..10 is the whole "class Base" and whose selection range 6..10 is
    // just the name.
    override fun definition(params: DefinitionParams) =
        answer(Either.forRight<List<Location>, List<LocationLink>>(listOf(LocationLink(params.textDocument.uri, range(0, 0, 10), range(0, 6, 10)))))
    override fun typeDefinition(params: TypeDefinitionParams) = locations(at(params, 0, 6, 10))
    override fun implementation(params: ImplementationParams) = locations(at(params, 1, 6, 13))
    // With referencesError set, answers that error. Otherwise it gives the usages at 27..31 and
    // 32..36, plus the declaration at 6..10 only when the request asks for it.
    override fun references(params: ReferenceParams): CompletableFuture<List<Location>> = referencesError?.let { failedFuture(ResponseErrorException(it)) }
        ?: answer(listOfNotNull(at(params, 0, 6, 10).takeIf { params.context.isIncludeDeclaration }, at(params, 1, 16, 20), at(params, 2, 0, 4)))
    override fun documentHighlight(params: DocumentHighlightParams) =
        answer(listOf(DocumentHighlight(range(1, 16, 20), DocumentHighlightKind.Read), DocumentHighlight(range(2, 0, 4), DocumentHighlightKind.Write)))
    override fun selectionRange(params: SelectionRangeParams) = answer(listOf(SelectionRange(range(1, 16, 20), SelectionRange(range(1, 0, 20), null))))
    override fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams) = answer(listOf(item("Derived", params.textDocument.uri, 1)))
    override fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams) = answer(listOf(item("Base", params.item.uri, 0)))
}

class NavigationTest {
    // The caret is in the "Base" at 27..31; the others are at 6..10 and 32..36.
    private fun navigate(server: NavigationServer = NavigationServer(), test: (Fixture, Editor, PsiFile) -> Unit) =
        Fixture("class Base\nclass Derived : Base\nBase b = x\n", { server }).use { f ->
        f.start()
        val editor = FileEditorManager.getInstance(f.project).selectedTextEditor!!
        editor.caretModel.moveToOffset(28)
        test(f, editor, f.file.findPsiFile(f.project)!!)
    }

    /**
     * Looks the extension point up by its com.intellij name and requires exactly one extension, so
     * the plugin's must be the only one registered.
     */
    private fun <T : Any> extension(name: String) = ExtensionPointName<T>("com.intellij.$name").extensionList.single()

    @Test
    fun `the go to declaration action moves the caret to the place of textDocument-declaration`() = navigate { f, editor, psi ->
        val keys = CommonDataKeys.run { mapOf(PROJECT.name to f.project, EDITOR.name to editor, PSI_FILE.name to psi, VIRTUAL_FILE.name to f.file) }
        // tryToExecute reports whether the action ran; the data context answers only the four keys
        // in the map.
        assertTrue(f.edt { ActionManager.getInstance().tryToExecute("LanguageServer.GotoDeclaration", DataContext { keys[it] }) })
        // The caret lands on the declaration at offset 6.
        assertEquals(6, editor.caretModel.offset)
    }

    @Test
    fun `a name refers implicitly to the selection ranges of its definition links`() = navigate { f, _, psi ->
        val reference = extension<ImplicitReferenceProvider>("psi.implicitReferenceProvider").getImplicitReference(psi, 28)!!
        // Offset 6 and text "Base" come from the link's selection range; its target range would
        // start at offset 0.
        val target = (reference.resolveReference().single() as NavigatableSymbol).getNavigationTargets(f.project).single()
        assertEquals(Triple(f.file, 6, "Base"), target.navigationRequest()!!.let { Triple(it.file, it.offset, target.computePresentation().presentableText) })
    }

    @Test
    fun `go to type declaration gives elements at textDocument-typeDefinition`() = navigate { _, editor, psi ->
        val types = extension<TypeDeclarationPlaceAwareProvider>("typeDeclarationProvider").getSymbolTypeDeclarations(psi, editor, 28)!!
        assertEquals(listOf(TextRange(6, 10)), types.map { it!!.textRange })
    }

    @Test
    fun `the definitions search finds textDocument-implementation results, none in a file only in memory`() = navigate { _, _, psi ->
        val element = DefinitionsScopedSearch.search(psi).findAll().single()
        assertEquals(TextRange(17, 24) to "Derived", element.textRange to element.text)
        // Delegates everything to the real file except the virtual file, which is null, and
        // validity.
        val inMemory = object : PsiFile by psi {
            override fun getVirtualFile(): VirtualFile? = null
            override fun isValid() = true
        }
        // The element covers the caret's "Base", but its file exists only in memory, so the search
        // finds nothing.
        assertTrue(DefinitionsScopedSearch.search(LanguageServerFakePsiElement(inMemory, TextRange(27, 31), null, null)).findAll().isEmpty())
    }

    @Test
    fun `go to super moves the caret to the supertype, only for servers with a type hierarchy`() {
        navigate { f, editor, psi ->
            val handler = extension<LanguageCodeInsightActionHandler>("codeInsight.gotoSuper")
            assertTrue(handler.isValidFor(editor, psi))
            // Moves to Base, the supertype's selection range at offset 6.
            f.edt { handler.invoke(f.project, editor, psi) }
            assertEquals(6, editor.caretModel.offset)
        }
        // Without typeHierarchyProvider advertised, the handler refuses this editor.
        navigate(NavigationServer().apply { capabilities.typeHierarchyProvider = null }) { _, editor, psi ->
            assertFalse(extension<LanguageCodeInsightActionHandler>("codeInsight.gotoSuper").isValidFor(editor, psi))
        }
    }

    private fun usagesOfUsageTarget(f: Fixture, editor: Editor, psi: PsiFile): Pair<TextRange, List<TextRange>> {
        // The usage target at the caret wraps the PSI element whose range is returned first.
        val element = (extension<UsageTargetProvider>("usageTargetProvider").getTargets(editor, psi)!!.single() as PsiElement2UsageTargetAdapter).element
        val found = ArrayList<UsageInfo>()
        // false is the forHighlightUsages flag; the processor returns the result of add, true, so
        // the search goes through all usages.
        extension<FindUsagesHandlerFactory>("findUsagesHandlerFactory").createFindUsagesHandler(element, false)!!
            .processElementUsages(element, Processor { found.add(it) }, FindUsagesOptions(f.project))
        return element.textRange to found.map { it.element!!.textRange }
    }

    @Test
    fun `find usages from a usage or a declaration, through search targets and usage targets, leaves out the declaration`() = navigate { f, editor, psi ->
        val usages = listOf(TextRange(27, 31), TextRange(32, 36))
        // Once from the use at offset 28 and once from the declaration at offset 7; the paired
        // range is the element the usage target must report.
        for ((offset, name) in listOf(28 to TextRange(27, 31), 7 to TextRange(6, 10))) {
            editor.caretModel.moveToOffset(offset)
            // The declaration provider gives exactly one symbol at the offset, from either place.
            val symbol = extension<PsiSymbolDeclarationProvider>("psi.symbolDeclarationProvider").getDeclarations(psi, offset).single().getSymbol()
            val target = extension<SymbolSearchTargetFactory<Symbol>>("lang.symbolSearchTarget").searchTarget(f.project, symbol)!!
            // Every result must be a PsiUsage, or the cast fails.
            val found = UsageSearcher.search(UsageSearchParameters(f.project, target)).map { it as PsiUsage }
            assertEquals(usages, found.map { it.range })
            assertEquals("Language server reference", found.first().usageType.toString())
            assertEquals(name to usages, usagesOfUsageTarget(f, editor, psi))
        }
    }

    /**
     * The server refuses references with an error. The usage target still resolves to 27..31, the
     * usage list comes back empty and nothing is thrown.
     */
    @Test
    fun `a server's error answer to textDocument-references ends the search without failing it`() =
        navigate(NavigationServer().apply { referencesError = ResponseError(ResponseErrorCode.InternalError, "trying to get AST for non-added document", null) }) { f, editor, psi ->
            assertEquals(TextRange(27, 31) to emptyList<TextRange>(), usagesOfUsageTarget(f, editor, psi))
        }

    @Test
    fun `highlighting usages parts read from write ranges`() = navigate { _, editor, psi ->
        val handler = extension<HighlightUsagesHandlerFactory>("highlightUsagesHandlerFactory").createHighlightUsagesHandler(editor, psi)!!
        // Runs the search, then reads the usages split by highlight kind.
        handler.highlightUsages()
        assertEquals(listOf(TextRange(27, 31)) to listOf(TextRange(32, 36)), handler.readUsages to handler.writeUsages)
    }

    @Test
    fun `extend selection offers the nested selection ranges`() = navigate { _, editor, psi ->
        val handler = extension<ExtendWordSelectionHandler>("extendWordSelectionHandler")
        assertEquals(listOf(TextRange(27, 31), TextRange(11, 31)), handler.select(psi, editor.document.charsSequence, 28, editor))
    }
}
