/*
 * Wraps every textDocument request and notification of an lsp4j server in a suspending function.
 * Each method passes the adapter a lambda that takes the adapter's target, fetches its
 * TextDocumentService and calls the lsp4j method of the same name. Requests go through
 * adapter.get, which awaits the future lsp4j returns. Notifications go through adapter.notify,
 * which makes the call and waits for no reply. The params are handed over twice: as the payload
 * and captured inside the lambda.
 */
package dev.j_a.ide.lsp.kotlin.services

import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService

/** The `textDocument/...` requests of a server as suspending calls. */
class SuspendingTextDocumentService(private val adapter: SuspendingServiceAdapter) {
    /**
     * The adapter hands its target over as Any. The cast assumes that target is an lsp4j
     * LanguageServer proxy and throws ClassCastException for anything else.
     */
    private fun service(server: Any): TextDocumentService = (server as LanguageServer).textDocumentService

    /**
     * Each request from here on awaits the server's future with kotlinx await, so cancelling the
     * calling coroutine also cancels that future.
     */
    suspend fun selectionRange(params: SelectionRangeParams): List<SelectionRange> = adapter.get(params) { service(it).selectionRange(params) }
    /**
     * Each item of the answer is either a bare Command (left) or a CodeAction (right), so callers
     * must handle both shapes.
     */
    suspend fun codeAction(params: CodeActionParams): List<Either<Command, CodeAction>>? = adapter.get(params) { service(it).codeAction(params) }
    /**
     * The resolve calls send an item the server gave out earlier and get it back with more fields
     * filled in, such as a code action's edit and command.
     */
    suspend fun resolveCodeAction(params: CodeAction): CodeAction = adapter.get(params) { service(it).resolveCodeAction(params) }
    suspend fun resolveCompletionItem(params: CompletionItem): CompletionItem = adapter.get(params) { service(it).resolveCompletionItem(params) }
    /**
     * A server may answer with a plain list (left) or a CompletionList that also carries the
     * isIncomplete flag (right).
     */
    suspend fun completion(params: CompletionParams): Either<List<CompletionItem>, CompletionList>? = adapter.get(params) { service(it).completion(params) }
    /**
     * Declaration, definition, implementation and type definition can each come back as plain
     * Locations (left) or as LocationLinks with origin and target ranges (right).
     */
    suspend fun declaration(params: DeclarationParams): Either<List<Location>, List<LocationLink>>? = adapter.get(params) { service(it).declaration(params) }
    suspend fun definition(params: DefinitionParams): Either<List<Location>, List<LocationLink>>? = adapter.get(params) { service(it).definition(params) }
    suspend fun implementation(params: ImplementationParams): Either<List<Location>, List<LocationLink>> = adapter.get(params) { service(it).implementation(params) }
    suspend fun typeDefinition(params: TypeDefinitionParams): Either<List<Location>, List<LocationLink>>? = adapter.get(params) { service(it).typeDefinition(params) }
    suspend fun references(params: ReferenceParams): List<Location>? = adapter.get(params) { service(it).references(params) }
    suspend fun documentHighlight(params: DocumentHighlightParams): List<DocumentHighlight>? = adapter.get(params) { service(it).documentHighlight(params) }
    suspend fun documentSymbol(params: DocumentSymbolParams): List<Either<SymbolInformation, DocumentSymbol>>? = adapter.get(params) { service(it).documentSymbol(params) }
    suspend fun documentLink(params: DocumentLinkParams): List<DocumentLink>? = adapter.get(params) { service(it).documentLink(params) }
    suspend fun documentColor(params: DocumentColorParams): List<ColorInformation> = adapter.get(params) { service(it).documentColor(params) }
    suspend fun colorPresentation(params: ColorPresentationParams): List<ColorPresentation> = adapter.get(params) { service(it).colorPresentation(params) }
    suspend fun foldingRange(params: FoldingRangeRequestParams): List<FoldingRange> = adapter.get(params) { service(it).foldingRange(params) }
    suspend fun formatting(params: DocumentFormattingParams): List<TextEdit>? = adapter.get(params) { service(it).formatting(params) }
    suspend fun rangeFormatting(params: DocumentRangeFormattingParams): List<TextEdit>? = adapter.get(params) { service(it).rangeFormatting(params) }
    suspend fun hover(params: HoverParams): Hover? = adapter.get(params) { service(it).hover(params) }
    suspend fun signatureHelp(params: SignatureHelpParams): SignatureHelp? = adapter.get(params) { service(it).signatureHelp(params) }
    suspend fun inlayHint(params: InlayHintParams): List<InlayHint>? = adapter.get(params) { service(it).inlayHint(params) }
    suspend fun resolveInlayHint(params: InlayHint): InlayHint = adapter.get(params) { service(it).resolveInlayHint(params) }
    suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? = adapter.get(params) { service(it).linkedEditingRange(params) }
    /**
     * Three shapes are possible: a bare Range, a range with a placeholder, or a request for the
     * client's default behaviour.
     */
    suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult?, PrepareRenameDefaultBehavior?> = adapter.get(params) { service(it).prepareRename(params) }
    suspend fun rename(params: RenameParams): WorkspaceEdit? = adapter.get(params) { service(it).rename(params) }
    suspend fun prepareCallHierarchy(params: CallHierarchyPrepareParams): List<CallHierarchyItem>? = adapter.get(params) { service(it).prepareCallHierarchy(params) }
    suspend fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams): List<CallHierarchyIncomingCall>? = adapter.get(params) { service(it).callHierarchyIncomingCalls(params) }
    suspend fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams): List<CallHierarchyOutgoingCall>? = adapter.get(params) { service(it).callHierarchyOutgoingCalls(params) }
    suspend fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams): List<TypeHierarchyItem>? = adapter.get(params) { service(it).prepareTypeHierarchy(params) }
    suspend fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams): List<TypeHierarchyItem>? = adapter.get(params) { service(it).typeHierarchySupertypes(params) }
    suspend fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams): List<TypeHierarchyItem>? = adapter.get(params) { service(it).typeHierarchySubtypes(params) }
    /**
     * The full request returns every token. The delta variant can answer with either a fresh full
     * set (left) or edits against an earlier result id (right).
     */
    suspend fun semanticTokensFull(params: SemanticTokensParams): SemanticTokens = adapter.get(params) { service(it).semanticTokensFull(params) }
    suspend fun semanticTokensFullDelta(params: SemanticTokensDeltaParams): Either<SemanticTokens, SemanticTokensDelta> = adapter.get(params) { service(it).semanticTokensFullDelta(params) }
    /**
     * Pull diagnostics for one document. The report may be full or unchanged against a previous
     * result id.
     */
    suspend fun diagnostic(params: DocumentDiagnosticParams): DocumentDiagnosticReport = adapter.get(params) { service(it).diagnostic(params) }
    /**
     * Notifications from here on wait for no reply: each call returns as soon as the lsp4j method
     * returns.
     */
    suspend fun didOpen(params: DidOpenTextDocumentParams) = adapter.notify(params) { service(it).didOpen(params) }
    suspend fun didChange(params: DidChangeTextDocumentParams) = adapter.notify(params) { service(it).didChange(params) }
    suspend fun didClose(params: DidCloseTextDocumentParams) = adapter.notify(params) { service(it).didClose(params) }
    suspend fun didSave(params: DidSaveTextDocumentParams) = adapter.notify(params) { service(it).didSave(params) }
    suspend fun willSave(params: WillSaveTextDocumentParams) = adapter.notify(params) { service(it).willSave(params) }
}
