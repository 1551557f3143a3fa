/*
 * Exercises the plugin's editing features in a real project against EditingServer. Each test sets
 * that server's answers by LSP method name inside the server factory, before initialize runs. Each
 * test opens a.txt through Fixture.start and invokes one IDE entry point: the renamer, code style
 * manager, import optimizer, completion contributors, parameter info handler or semantic token
 * annotator. It then checks the document text or the params the server recorded. Recorded params
 * come from server.next, which discards messages of other methods, so a test must read them in
 * sending order. The casts of answers and extension types are unchecked, hence the file-wide
 * suppression.
 */
@file:Suppress("UNCHECKED_CAST")

package dev.j_a.ide.lsp

import com.intellij.codeInsight.completion.*
import com.intellij.lang.ImportOptimizer
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.parameterInfo.*
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.Messages
import com.intellij.platform.backend.documentation.LookupElementDocumentationTargetProvider
import com.intellij.platform.backend.documentation.documentationHtml
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.psi.LanguageServerFakePsiElement
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CompletableFuture

/** Answers the editing requests with what [answers] gives by method name. */
class EditingServer(setUp: EditingServer.() -> Unit) : FakeServer() {
    /**
     * Keyed by the LSP method name each override passes to answer. Each function gets the raw
     * params and returns the result object, which answer casts unchecked to the type the override
     * declares, so a wrong type fails only where the client uses it.
     */
    val answers = HashMap<String, (Any) -> Any?>()
    init { setUp() }

    /**
     * Records the request first, so server.next sees it even when the answer fails. A
     * ResponseErrorException thrown by the answer becomes a failed future, which lsp4j sends as an
     * error response. A method with no entry makes getValue throw NoSuchElementException straight
     * out of the override instead.
     */
    private fun <T> answer(method: String, params: Any): CompletableFuture<T> = record(method, params).let {
        try { CompletableFuture.completedFuture(answers.getValue(method)(params) as T) } catch (e: ResponseErrorException) { CompletableFuture.failedFuture(e) }
    }

    /**
     * prepareRename may answer a range, a range with a placeholder, or default behaviour; the
     * rename test uses the second form.
     */
    override fun prepareRename(params: PrepareRenameParams) = answer<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>>("prepareRename", params)
    override fun rename(params: RenameParams) = answer<WorkspaceEdit>("rename", params)
    override fun linkedEditingRange(params: LinkedEditingRangeParams) = answer<LinkedEditingRanges>("linkedEditingRange", params)
    override fun formatting(params: DocumentFormattingParams) = answer<List<TextEdit>>("formatting", params)
    override fun rangeFormatting(params: DocumentRangeFormattingParams) = answer<List<TextEdit>>("rangeFormatting", params)
    override fun codeAction(params: CodeActionParams) = answer<List<Either<Command, CodeAction>>>("codeAction", params)
    override fun resolveCodeAction(params: CodeAction) = answer<CodeAction>("resolveCodeAction", params)
    override fun executeCommand(params: ExecuteCommandParams) = answer<Any>("executeCommand", params)
    override fun completion(params: CompletionParams) = answer<Either<List<CompletionItem>, CompletionList>>("completion", params)
    override fun resolveCompletionItem(params: CompletionItem) = answer<CompletionItem>("resolveCompletionItem", params)
    override fun signatureHelp(params: SignatureHelpParams) = answer<SignatureHelp>("signatureHelp", params)
    override fun semanticTokensFull(params: SemanticTokensParams) = answer<SemanticTokens>("semanticTokensFull", params)
    override fun semanticTokensFullDelta(params: SemanticTokensDeltaParams) =
        answer<Either<SemanticTokens, SemanticTokensDelta>>("semanticTokensFullDelta", params)
}

class EditingTest {
    /**
     * A range within one line, characters zero-based and end exclusive; range(0, 0, 5) covers
     * "hello" in the default text.
     */
    private fun range(line: Int, start: Int, end: Int) = Range(Position(line, start), Position(line, end))
    /**
     * The editor of a.txt once start has opened it; the !! fails before that.
     */
    private val Fixture.editor get() = FileEditorManager.getInstance(project).selectedTextEditor!!
    private val Fixture.psi get() = PsiManager.getInstance(project).findFile(file)!!
    private val Fixture.text get() = FileDocumentManager.getInstance().getDocument(file)!!.text
    /**
     * Document changes must run on the EDT inside a write command, so reformatting and inserting
     * text go through this.
     */
    private fun Fixture.edit(block: () -> Unit) = edt { WriteCommandAction.runWriteCommandAction(project, block) }

    /**
     * Builds the data context from a map keyed by data key name, giving null for any other key.
     * single requires exactly one renamer across all factories, so the server's capabilities
     * decide the path: prepareRename in one test, linked editing ranges in the other.
     */
    private fun Fixture.rename() {
        val context = DataContext { mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)[it] }
        val renamer = RenamerFactory.EP_NAME.extensionList.flatMap { it.createRenamers(context) }.single()
        edt { renamer.performRename() }
    }

    @Test
    fun `rename applies the server's edit for the prepared name, or fails with the server's refusal`() = Fixture(newServer = {
        EditingServer {
            // RenameOptions(true) advertises prepareRename, which the client sends before asking
            // for the new name.
            capabilities.setRenameProvider(RenameOptions(true))
            answers["prepareRename"] = {
                if ((it as PrepareRenameParams).position.line == 1) throw ResponseErrorException(ResponseError(ResponseErrorCode.InvalidRequest, "not a symbol", null))
                Either3.forSecond<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>(PrepareRenameResult(range(0, 0, 5), "hello"))
            }
            // Replaces the prepared range with whatever name the client sends, in the document the
            // request named.
            answers["rename"] = { (it as RenameParams).let { p -> WorkspaceEdit(mapOf(p.textDocument.uri to listOf(TextEdit(range(0, 0, 5), p.newName)))) } }
        }
    }).use { f ->
        val (server, _) = f.start()
        // Answers "bye" only when the dialog is prefilled with "hello", so the newName assertion
        // also proves that the placeholder from prepareRename was offered; any other prefill
        // cancels with null.
        Messages.input = { _, initial -> if (initial == "hello") "bye" else null }
        f.rename()
        assertEquals("bye", (server.next("rename") as RenameParams).newName)
        // range(0, 0, 5) over "hello" replaced by "bye": "hello\nworld\n" becomes "bye\nworld\n".
        assertEquals("bye\nworld\n", f.text)
        f.edt { f.editor.caretModel.moveToOffset(6) }
        val refused = assertThrows<Exception> { f.rename() }
        // Walks the cause chain to its root, so the check holds however the rename wraps the
        // server's error.
        assertEquals("not a symbol", generateSequence<Throwable>(refused) { it.cause }.last().message)
    }

    @Test
    fun `linked editing ranges are renamed together with a name the word pattern accepts`() = Fixture("hello\nhello\n", newServer = {
        EditingServer {
            // Rename isn't advertised here, so the renamer found works from the linked editing
            // ranges.
            capabilities.linkedEditingRangeProvider = Either.forLeft(true)
            // Both lines' "hello" form one linked group; "[a-z]+" is the word pattern a new name
            // must match.
            answers["linkedEditingRange"] = { LinkedEditingRanges(listOf(range(0, 0, 5), range(1, 0, 5)), "[a-z]+") }
        }
    }).use { f ->
        f.start()
        // "Bye" has an uppercase letter, so the pattern rejects it and the text stays unchanged.
        Messages.input = { _, _ -> "Bye" }
        f.rename()
        assertEquals("hello\nhello\n", f.text)
        Messages.input = { _, _ -> "bye" }
        f.rename()
        // An accepted name replaces every linked range at once.
        assertEquals("bye\nbye\n", f.text)
    }

    @Test
    fun `reformatting applies the edits of formatting for the file and rangeFormatting for a range or an element`() = Fixture(newServer = {
        EditingServer {
            capabilities.setDocumentFormattingProvider(true)
            capabilities.setDocumentRangeFormattingProvider(true)
            // An empty range at the file start, so the edit inserts two spaces before "hello".
            answers["formatting"] = { listOf(TextEdit(range(0, 0, 0), "  ")) }
            // Echoes the requested range with "WORLD", so the resulting text shows which range the
            // client sent.
            answers["rangeFormatting"] = { listOf(TextEdit((it as DocumentRangeFormattingParams).range, "WORLD")) }
        }
    }).use { f ->
        f.start()
        val manager = CodeStyleManager.getInstance(f.project)
        f.edit { manager.reformat(f.psi) }
        assertEquals("  hello\nworld\n", f.text)
        // In "  hello\nworld\n" the first line with its newline takes offsets 0..7, so 8..13 is
        // "world".
        f.edit { manager.reformatRange(f.psi, 8, 13) }
        assertEquals("  hello\nWORLD\n", f.text)
        // The fake element's range 2..7 is "hello" after the indent. The rangeFormatting edit
        // landing there shows that an element is formatted by its own text range, not the whole
        // file.
        f.edit { manager.reformat(LanguageServerFakePsiElement(f.psi, TextRange(2, 7), null, null)) }
        assertEquals("  WORLD\nWORLD\n", f.text)
    }

    @Test
    fun `optimize imports applies the resolved organize imports action`() = Fixture(newServer = {
        EditingServer {
            // Only organize imports is advertised, with resolve support, so the action comes back
            // without an edit and has to be resolved.
            capabilities.setCodeActionProvider(CodeActionOptions(listOf(CodeActionKind.SourceOrganizeImports)).apply { resolveProvider = true })
            // The resolve request carries only the CodeAction, not the document, so the uri seen
            // by codeAction is kept for the edit that resolve returns.
            var uri = ""
            answers["codeAction"] = {
                uri = (it as CodeActionParams).textDocument.uri
                listOf(Either.forRight<Command, CodeAction>(CodeAction("Organize").apply { kind = CodeActionKind.SourceOrganizeImports }))
            }
            // Gives the same action both an edit and a command; the test checks that both take
            // effect.
            answers["resolveCodeAction"] = {
                (it as CodeAction).apply { edit = WorkspaceEdit(mapOf(uri to listOf(TextEdit(range(0, 0, 5), "bye")))); command = Command("Organize", "organize") }
            }
            answers["executeCommand"] = { null }
        }
    }).use { f ->
        val (server, _) = f.start()
        // processFile returns the work to apply, and running it inside a write command applies the
        // resolved edit and runs the command.
        val apply = ImportOptimizer.EP_NAME.extensionList.single { it.supports(f.psi) }.processFile(f.psi)
        f.edit { apply.run() }
        // The request filters through context.only on organize imports alone.
        assertEquals(listOf(CodeActionKind.SourceOrganizeImports), (server.next("codeAction") as CodeActionParams).context.only)
        assertEquals("organize", (server.next("executeCommand") as ExecuteCommandParams).command)
        assertEquals("bye\nworld\n", f.text)
    }

    @Test
    fun `completion offers the server's items, documented by their own documentation or by their resolve if the server resolves`() {
        // Runs once with resolveProvider advertised and once without; only the item lacking its
        // own documentation differs between the runs.
        for (resolves in listOf(true, false)) Fixture(newServer = {
            EditingServer {
                // The first argument is resolveProvider; there are no trigger characters.
                capabilities.completionProvider = CompletionOptions(resolves, emptyList())
                answers["completion"] = {
                    Either.forLeft<List<CompletionItem>, CompletionList>(listOf(CompletionItem("help").apply { setDocumentation("Helps.") }, CompletionItem("hello")))
                }
                // Resolve fills in markup that HTML must escape. Had its answer been used for
                // "help", that item would lose "Helps.", so the assertion below also shows it
                // isn't used for an item with its own documentation.
                answers["resolveCompletionItem"] = { (it as CompletionItem).apply { setDocumentation(MarkupContent(MarkupKind.PLAINTEXT, "Says <hello>.")) } }
            }
        }).use { f ->
            f.start()
            val result = CompletionResultSet()
            // Offset 3 lies inside "hello". Every registered contributor fills the same result
            // set, so the list assertion holds only if the plugin's items are the only ones.
            CompletionContributor.EP.extensionList.forEach { it.fillCompletionVariants(CompletionParameters(f.editor, f.psi, 3), result) }
            assertEquals(listOf("help", "hello"), result.elements.map { it.lookupString })
            val documentation = result.elements.map { element ->
                documentationHtml(LookupElementDocumentationTargetProvider.EP_NAME.extensionList.firstNotNullOf { it.documentationTarget(f.psi, element, 3) })
            }
            // Plain text is shown HTML-escaped inside pre: "Says <hello>." becomes "<pre>Says
            // &lt;hello&gt;.</pre>". Without resolve, "hello" has no documentation and renders as
            // null.
            assertEquals(listOf("<pre>Helps.</pre>", if (resolves) "<pre>Says &lt;hello&gt;.</pre>" else null), documentation)
        }
    }

    @Test
    fun `parameter info shows the signatures with the active parameter`() = Fixture(newServer = {
        EditingServer {
            // The opening parenthesis is the trigger character.
            capabilities.signatureHelpProvider = SignatureHelpOptions(listOf("("))
            // One signature with activeSignature 0 and activeParameter 1, so "times" is the
            // parameter to highlight.
            answers["signatureHelp"] = {
                SignatureHelp(listOf(SignatureInformation("greet(name, times)").apply { parameters = listOf(ParameterInformation("name"), ParameterInformation("times")) }), 0, 1)
            }
        }
    }).use { f ->
        val (server, _) = f.start()
        // Offset 2 on the first line maps to Position(0, 2), checked below.
        val context = CreateParameterInfoContext(f.editor, f.psi, 2)
        val handler = ParameterInfoHandler.EP_NAME.extensionList.single() as ParameterInfoHandler<Any, Any>
        handler.showParameterInfo(handler.findElementForParameterInfo(context)!!, context)
        // updateUI renders the single item, and the highlight offsets index into the rendered
        // text.
        val ui = ParameterInfoUIContext(context.hintOwner!!).also { handler.updateUI(context.itemsToShow!!.single(), it) }
        assertEquals("times", ui.text!!.substring(ui.highlightStartOffset, ui.highlightEndOffset))
        assertEquals(Position(0, 2), (server.next("signatureHelp") as SignatureHelpParams).position)
    }

    @Test
    fun `semantic tokens come in full, then as deltas after an edit and a refresh`() = Fixture(newServer = {
        EditingServer {
            // Token types are indexes into the first legend list; modifiers are a bit set over the
            // second.
            capabilities.semanticTokensProvider = SemanticTokensWithRegistrationOptions(
                SemanticTokensLegend(listOf("function", "variable"), listOf("declaration", "readonly"))).apply { setFull(SemanticTokensServerFull(true)) }
            answers["semanticTokensFull"] = { SemanticTokens("1", listOf(0, 0, 5, 0, 1)) }
            // Inserts at data index 5, right after the first token, deleting nothing. 1,0,5,1,2 is
            // the next line, characters 0..5, "variable", bit 1 "readonly"; the new result id is
            // "2".
            answers["semanticTokensFullDelta"] = {
                Either.forRight<SemanticTokens, SemanticTokensDelta>(SemanticTokensDelta(listOf(SemanticTokensEdit(5, 0, listOf(1, 0, 5, 1, 2))), "2"))
            }
        }
    }).use { f ->
        val (server, _) = f.start()
        val annotator = ExternalAnnotator.EP_NAME.extensionList.single { it is dev.ide.lsp.features.semanticToken.LanguageServerSemanticTokensAnnotator } as ExternalAnnotator<Any, Any>
        // Runs the annotator's phases in their required order, collectInformation, doAnnotate,
        // apply, and lists each annotation as its range and attributes key.
        fun highlight() = AnnotationHolder().also { annotator.apply(f.psi, annotator.doAnnotate(annotator.collectInformation(f.psi, f.editor, false)!!)!!, it) }
            .annotations.map { "${it.range} ${it.textAttributes}" }
        // One token yields two annotations over the same range, one for its type and one per set
        // modifier.
        val hello = listOf("(0,5) LSP.type.function", "(0,5) LSP.modifier.declaration")
        assertEquals(hello, highlight())
        // Consumes the full request so that the delta checks below look only at later messages.
        server.next("semanticTokensFull")
        // Offset 12 is the end of "hello\nworld\n", so the insert changes the document without
        // moving either token.
        f.edit { FileDocumentManager.getInstance().getDocument(f.file)!!.insertString(12, "!") }
        assertEquals(hello + listOf("(6,11) LSP.type.variable", "(6,11) LSP.modifier.readonly"), highlight())
        // The first delta builds on the full result's id.
        assertEquals("1", (server.next("semanticTokensFullDelta") as SemanticTokensDeltaParams).previousResultId)
        highlight()
        // After the server's refresh, the next delta request builds on "2", the id of the previous
        // delta.
        server.client.refreshSemanticTokens().get()
        highlight()
        assertEquals("2", (server.next("semanticTokensFullDelta") as SemanticTokensDeltaParams).previousResultId)
    }
}
