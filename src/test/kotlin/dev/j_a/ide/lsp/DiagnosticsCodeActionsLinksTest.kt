/*
 * Tests how pushed and pulled diagnostics, code actions and document links from a fake server
 * become annotations and quick fixes in the editor. AnnotatingServer is a FakeServer that records
 * each request with record, and the tests take those requests back with next. All its answers
 * concern the word hello at the start of the file's first line. Each test turns on one capability,
 * starts a Fixture, waits for didOpen, and then checks the annotations that describe renders.
 */
package dev.j_a.ide.lsp

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiManager
import dev.ide.lsp.features.documentLink.DocumentLinkAnnotatorData
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture

/** Answers diagnostics, code actions and links for the first word of `a.txt`. */
class AnnotatingServer : FakeServer() {
    /**
     * Volatile so that the uri stored by didOpen is visible to push, which the test thread calls.
     */
    @Volatile var opened = ""
    /** Offered ahead of "Say howdy", e.g. disabled actions. */
    var otherActions = listOf<CodeAction>()
    private val hello = Range(Position(0, 0), Position(0, 5))
    private val diagnostic = Diagnostic(hello, "bad hello", DiagnosticSeverity.Warning, "fake")

    override fun didOpen(params: DidOpenTextDocumentParams) {
        opened = params.textDocument.uri
        super.didOpen(params)
    }

    /**
     * Publishes the single warning for the uri that was last opened, so didOpen must have been
     * seen first.
     */
    fun push() = client.publishDiagnostics(PublishDiagnosticsParams(opened, listOf(diagnostic)))

    /**
     * A pull without previous result id 1 gets the full report tagged with resultId 1. A pull that
     * names 1 gets an unchanged report, and the client must then keep the warning it already has.
     */
    override fun diagnostic(params: DocumentDiagnosticParams): CompletableFuture<DocumentDiagnosticReport> {
        record("diagnostic", params)
        return CompletableFuture.completedFuture(
            if (params.previousResultId == "1") DocumentDiagnosticReport(RelatedUnchangedDocumentDiagnosticReport("1"))
            else DocumentDiagnosticReport(RelatedFullDocumentDiagnosticReport(listOf(diagnostic)).apply { resultId = "1" })
        )
    }

    /**
     * Offers otherActions first and the fix last, all as right-hand CodeActions, never bare
     * Commands. The fix copies the diagnostics from the request's context, and its data fix is
     * checked when it is resolved.
     */
    override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>> {
        record("codeAction", params)
        val fix = CodeAction("Say howdy").apply { data = "fix"; diagnostics = params.context.diagnostics }
        return CompletableFuture.completedFuture((otherActions + fix).map { Either.forRight(it) })
    }

    /**
     * The offered fix carries neither edit nor command. Only resolving adds the edit that replaces
     * hello with howdy and the Shout command, so the client must resolve before applying.
     */
    override fun resolveCodeAction(unresolved: CodeAction): CompletableFuture<CodeAction> {
        record("resolveCodeAction", unresolved)
        unresolved.edit = WorkspaceEdit(mapOf(opened to listOf(TextEdit(hello, "howdy"))))
        unresolved.command = Command("Shout", "fake.shout")
        return CompletableFuture.completedFuture(unresolved)
    }

    /**
     * The returned future completes with null only after the client has answered applyEdit for the
     * edit that inserts ! after the fifth character. By then the line reads howdy!.
     */
    override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any?> {
        record("executeCommand", params)
        val shout = WorkspaceEdit(mapOf(opened to listOf(TextEdit(Range(Position(0, 5), Position(0, 5)), "!"))))
        return CompletableFuture.supplyAsync { client.applyEdit(ApplyWorkspaceEditParams(shout)).get(); null }
    }

    override fun documentLink(params: DocumentLinkParams): CompletableFuture<List<DocumentLink>> =
        CompletableFuture.completedFuture(listOf(DocumentLink(hello, "file:///world", null, "Open world")))
}

class DiagnosticsCodeActionsLinksTest {
    private fun Fixture.daemon() = DaemonCodeAnalyzer.getInstance(project)

    /**
     * Renders each annotation as range, severity, message, tooltip and quick fix texts, for
     * example (0,5) WARNING bad hello null [Say howdy].
     */
    private fun Fixture.describe() = daemon().analyze(file).map {
        "${it.range} ${it.severity} ${it.message} ${it.tooltip} " + it.quickFixes.map { fix -> fix.text }
    }

    @Test
    fun `pushed diagnostics become annotations with their quick fixes, and the editors are analyzed again`() =
        Fixture(newServer = { AnnotatingServer().apply { capabilities.setCodeActionProvider(true) } }).use { f ->
            val (server, _) = f.start()
            server.next("didOpen")
            // Takes the restart count before the push and polls until it grows, which shows that
            // the push caused the editors to be analyzed again.
            val restarts = f.daemon().restarts.get()
            (server as AnnotatingServer).push()
            while (f.daemon().restarts.get() == restarts) Thread.sleep(10)
            assertEquals(listOf("(0,5) WARNING bad hello null [Say howdy]"), f.describe())
            // The quick fix text came from a codeAction request, and that request must carry the
            // pushed diagnostic in its context.
            val asked = server.next("codeAction") as CodeActionParams
            assertEquals(listOf("bad hello"), asked.context.diagnostics.map { it.message })
        }

    @Test
    fun `pulled diagnostics keep their result id, and a refresh pulls them again`() =
        Fixture(newServer = { AnnotatingServer().apply { capabilities.diagnosticProvider = DiagnosticRegistrationOptions() } }).use { f ->
            val (server, _) = f.start()
            server.next("didOpen")
            // The first pull has no previous result id, so it gets the full report.
            assertEquals(listOf("(0,5) WARNING bad hello null []"), f.describe())
            server.client.refreshDiagnostics()
            // Skips pulls until one names result id 1 from the first report. That pull gets the
            // unchanged report, yet describe must still show the old warning.
            while ((server.next("diagnostic") as DocumentDiagnosticParams).previousResultId != "1") continue
            assertEquals(listOf("(0,5) WARNING bad hello null []"), f.describe())
        }

    @Test
    fun `a chosen code action is resolved, its edit applied and its command run, disabled ones not offered`() =
        Fixture(newServer = {
            AnnotatingServer().apply {
                // A disabled action offered ahead of the fix, so the test can check that only Say
                // howdy reaches the chooser.
                otherActions = listOf(CodeAction("Not here").apply { disabled = CodeActionDisabled("no") })
                capabilities.setCodeActionProvider(CodeActionOptions().apply { resolveProvider = true })
                capabilities.executeCommandProvider = ExecuteCommandOptions(listOf("fake.shout"))
            }
        }).use { f ->
            val (server, _) = f.start()
            server.next("didOpen")
            val editor = FileEditorManager.getInstance(f.project).selectedTextEditor!!
            val psiFile = PsiManager.getInstance(f.project).findFile(f.file)!!
            val offered = ArrayList<String>()
            // Collects the choices the chooser is offered and picks index 0.
            Messages.answer = { offered += it; 0 }
            // Exactly one registered intention may be available at the caret, or single throws.
            val intention = ExtensionPointName<IntentionAction>("com.intellij.intentionAction").extensionList.single { it.isAvailable(f.project, editor, psiFile) }
            f.edt { intention.invoke(f.project, editor, psiFile) }
            // The data fix set in codeAction must come back in the resolve request. Its
            // round-tripped value may print with quotes, which trim removes.
            assertEquals("fix", (server.next("resolveCodeAction") as CodeAction).data.toString().trim('"'))
            assertEquals("fake.shout", (server.next("executeCommand") as ExecuteCommandParams).command)
            val document = FileDocumentManager.getInstance().getDocument(f.file)!!
            // The edits land asynchronously, so this polls up to 100 times, 50 ms apart, until
            // hello\nworld\n has become howdy!\nworld\n.
            for (i in 0 until 100) if (document.text != "howdy!\nworld\n") Thread.sleep(50)
            assertEquals(listOf("Say howdy") to "howdy!\nworld\n", offered to document.text)
            // Resets the hook so the choice-collecting lambda does not outlive this test.
            Messages.answer = { 0 }
        }

    @Test
    fun `links become annotated ranges`() =
        Fixture(newServer = { AnnotatingServer().apply { capabilities.documentLinkProvider = DocumentLinkOptions() } }).use { f ->
            val (server, _) = f.start()
            server.next("didOpen")
            // A link shows with severity HIGHLIGHTED_REFERENCE, no message and its tooltip Open
            // world.
            assertEquals(listOf("(0,5) HIGHLIGHTED_REFERENCE null Open world []"), f.describe())
            val link = f.daemon().results[f.file]!!.filterIsInstance<DocumentLinkAnnotatorData>().single().data.values.single().single()
            assertEquals(TextRange(0, 5) to "file:///world", TextRange(link.range.start.character, link.range.end.character) to link.target)
        }
}
