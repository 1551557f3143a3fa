/*
 * Builds the single LSP `ClientCapabilities` object this client sends to a language server,
 * declaring which protocol features the client handles. `createClientCapabilities` is the only
 * public entry point. It calls the three private builders for workspace, text-document and window
 * capabilities, then adds the general section itself. The class has no fields or shared state, so
 * every call builds a fresh capability graph from constants, Kotlin read-only lists and values
 * taken from `LspEnumEntries` and the semantic-token registries. A server reads the result during
 * initialization and may only use the features marked as supported here.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DeclarationCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public final class ClientCapabilitiesFactory {
    /**
     * Returns a fully populated capability tree. Nothing is cached between calls, so callers can
     * change the returned object without affecting later calls.
     */
    public static final ClientCapabilities createClientCapabilities() {
        // The three section builders run in argument order before the constructor. The fourth
        // argument is the experimental section, which is left null so no experimental capabilities
        // are advertised.
        ClientCapabilities capabilities = new ClientCapabilities(createWorkspaceCapabilities(), createTextDocumentCapabilities(), createWindowCapabilities(), null);
        GeneralClientCapabilities general = new GeneralClientCapabilities();
        // Offers three position encodings. The server picks one of them, and all line/character
        // offsets exchanged afterwards must be counted in that unit. UTF-16 is the protocol
        // default, so a server that ignores this list still agrees with the client.
        general.setPositionEncodings(CollectionsKt.listOf(
                "utf-16",
                "utf-8",
                "utf-32"));
        // Tells the server which regular-expression dialect the client uses when it evaluates
        // patterns the server sends.
        general.setRegularExpressions(new RegularExpressionsCapabilities("ECMAScript", "ES2020"));
        // Cancel support is on. The empty list means no request method is retried automatically
        // when the server reports that the content was modified; the request simply fails back to
        // its caller.
        general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));
        // Names the Markdown parser and version so the server can judge which Markdown syntax will
        // render.
        MarkdownCapabilities markdown = new MarkdownCapabilities("marked", "1.1.0");
        // Only these HTML tags are declared as allowed inside Markdown. A server that follows the
        // list will not emit other raw tags, such as tables or iframes, in hover or documentation
        // text.
        markdown.setAllowedTags(CollectionsKt.listOf(
                "a",
                "b",
                "blockquote",
                "br",
                "code",
                "del",
                "div",
                "em",
                "h1",
                "h2",
                "h3",
                "h4",
                "h5",
                "h6",
                "hr",
                "i",
                "img",
                "li",
                "ol",
                "pre",
                "p",
                "span",
                "strong",
                "sub",
                "sup"));
        general.setMarkdown(markdown);
        capabilities.setGeneral(general);
        return capabilities;
    }

    /**
     * Describes the workspace-level features: edits applied on the server's request, refresh
     * requests, configuration, file watching, file operations and workspace symbols.
     */
    private static final WorkspaceClientCapabilities createWorkspaceCapabilities() {
        WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
        // Lets the server send `workspace/applyEdit`. Without it, edits computed on the server
        // could only reach the client as results of client-initiated requests.
        workspace.setApplyEdit(true);
        // Refresh support lets the server ask the client to re-request code lenses. Diagnostics
        // and inlay hints below use the same pattern.
        CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
        codeLens.setRefreshSupport(true);
        workspace.setCodeLens(codeLens);
        // Allows the server to pull settings with `workspace/configuration` instead of waiting for
        // pushed configuration changes.
        workspace.setConfiguration(true);
        // Dynamic registration lets the server subscribe to configuration-change notifications
        // later, through `client/registerCapability`, rather than only at startup. The same flag
        // has this meaning on every capability below.
        DidChangeConfigurationCapabilities didChangeConfiguration = new DidChangeConfigurationCapabilities();
        didChangeConfiguration.setDynamicRegistration(true);
        workspace.setDidChangeConfiguration(didChangeConfiguration);
        DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
        diagnostics.setRefreshSupport(true);
        workspace.setDiagnostics(diagnostics);
        DidChangeWatchedFilesCapabilities didChangeWatchedFiles = new DidChangeWatchedFilesCapabilities();
        didChangeWatchedFiles.setDynamicRegistration(true);
        // Lets the server register file watchers with relative patterns anchored to a base folder,
        // not only global glob strings.
        didChangeWatchedFiles.setRelativePatternSupport(true);
        workspace.setDidChangeWatchedFiles(didChangeWatchedFiles);
        ExecuteCommandCapabilities executeCommand = new ExecuteCommandCapabilities();
        executeCommand.setDynamicRegistration(true);
        workspace.setExecuteCommand(executeCommand);
        // All six file-operation hooks are enabled. The server receives the will-variants before a
        // create, rename or delete and may return edits. It gets the did-variants as notifications
        // afterwards.
        FileOperationsWorkspaceCapabilities fileOperations = new FileOperationsWorkspaceCapabilities();
        fileOperations.setDynamicRegistration(true);
        fileOperations.setWillCreate(true);
        fileOperations.setWillDelete(true);
        fileOperations.setWillRename(true);
        fileOperations.setDidCreate(true);
        fileOperations.setDidDelete(true);
        fileOperations.setDidRename(true);
        workspace.setFileOperations(fileOperations);
        InlayHintWorkspaceCapabilities inlayHint = new InlayHintWorkspaceCapabilities();
        inlayHint.setRefreshSupport(true);
        workspace.setInlayHint(inlayHint);
        // Workspace symbol search accepts every symbol kind and tag from `LspEnumEntries`. The
        // resolve list lets the server omit `location.range` in search results and fill it in
        // through a later resolve request.
        SymbolCapabilities symbol = new SymbolCapabilities();
        symbol.setDynamicRegistration(true);
        symbol.setSymbolKind(new SymbolKindCapabilities(LspEnumEntries.symbolKinds));
        symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf("location.range")));
        symbol.setTagSupport(new SymbolTagSupportCapabilities(LspEnumEntries.symbolTags));
        workspace.setSymbol(symbol);
        // Declares the richest form of workspace edit the client can apply.
        WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
        // Document changes let edits name the document version they target. They are also required
        // for the resource operations below, which travel inside the same `documentChanges` array.
        workspaceEdit.setDocumentChanges(true);
        workspaceEdit.setNormalizesLineEndings(true);
        // Files may be created, renamed and deleted as part of one workspace edit.
        workspaceEdit.setResourceOperations(CollectionsKt.listOf(
                "create",
                "rename",
                "delete"));
        // On failure the client stops at the failing change. Changes already applied stay applied,
        // so the server cannot assume the edit is all-or-nothing.
        workspaceEdit.setFailureHandling("abort");
        workspaceEdit.setChangeAnnotationSupport(null);
        workspace.setWorkspaceEdit(workspaceEdit);
        // Workspace folder support lets the server ask for, and be told about changes to, the set
        // of root folders.
        workspace.setWorkspaceFolders(true);
        return workspace;
    }

    /**
     * Builds the per-document feature set, one capability object per request type, each attached
     * to the same `textDocument` instance.
     */
    private static final TextDocumentClientCapabilities createTextDocumentCapabilities() {
        TextDocumentClientCapabilities textDocument = new TextDocumentClientCapabilities();
        CodeActionCapabilities codeAction = new CodeActionCapabilities();
        codeAction.setDynamicRegistration(true);
        // The server may send code actions without their `edit` and compute it only when the user
        // picks one, via `codeAction/resolve`.
        codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf("edit")));
        // Data support means an opaque `data` field on a code action survives the round trip to
        // resolve. Disabled support lets the server list actions the client shows as unavailable,
        // with a reason.
        codeAction.setDataSupport(true);
        codeAction.setIsPreferredSupport(true);
        codeAction.setDisabledSupport(true);
        codeAction.setHonorsChangeAnnotations(true);
        // Literal support means the server may return `CodeAction` objects, not just bare
        // commands, tagged with one of the kinds in the value set.
        CodeActionLiteralSupportCapabilities literalSupport = new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities codeActionKind = new CodeActionKindCapabilities();
        codeActionKind.setValueSet(CollectionsKt.listOf(
                "",
                "quickfix",
                "refactor",
                "refactor.extract",
                "refactor.inline",
                "refactor.rewrite",
                "source",
                "source.organizeImports",
                "source.fixAll"));
        literalSupport.setCodeActionKind(codeActionKind);
        codeAction.setCodeActionLiteralSupport(literalSupport);
        textDocument.setCodeAction(codeAction);
        CodeLensCapabilities codeLens = new CodeLensCapabilities();
        codeLens.setDynamicRegistration(true);
        textDocument.setCodeLens(codeLens);
        // Completion setup. Item-level settings go on `completionItem`, which is attached to
        // `completion` only after all of them are set.
        CompletionCapabilities completion = new CompletionCapabilities();
        completion.setDynamicRegistration(true);
        CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
        // These two properties may be sent once as list-wide defaults instead of being repeated on
        // every item. This reduces payload size for large completion lists.
        completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(
                "editRange",
                "insertTextFormat")));
        // Commit characters are turned off, so typing a character never accepts a completion item
        // implicitly on the server's behalf.
        completionItem.setCommitCharactersSupport(false);
        completion.setCompletionItemKind(new CompletionItemKindCapabilities(LspEnumEntries.completionItemKinds));
        // Context support makes the client report how completion was triggered, for example
        // invoked manually or by a trigger character.
        completion.setContextSupport(true);
        completionItem.setDeprecatedSupport(true);
        completionItem.setDocumentationFormat(CollectionsKt.listOf(
                "markdown",
                "plaintext"));
        // Insert/replace support lets an item carry two ranges. The client chooses between
        // inserting at the cursor and replacing the word under it.
        completionItem.setInsertReplaceSupport(true);
        completionItem.setLabelDetailsSupport(true);
        // Preselect is off. Items the server marks as preselected receive no special treatment
        // from the client.
        completionItem.setPreselectSupport(false);
        // Items may arrive without documentation, which is then fetched with
        // `completionItem/resolve` for the highlighted item only.
        completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf("documentation")));
        // Snippet support means insert text may contain tab stops and placeholders when its format
        // is snippet.
        completionItem.setSnippetSupport(true);
        // Deprecated items may be marked through tags. The `deprecatedSupport` flag above also
        // accepts the older boolean property.
        completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
        completion.setCompletionItem(completionItem);
        textDocument.setCompletion(completion);
        ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
        colorProvider.setDynamicRegistration(true);
        textDocument.setColorProvider(colorProvider);
        DefinitionCapabilities definition = new DefinitionCapabilities();
        definition.setDynamicRegistration(true);
        // Link support allows `LocationLink` results, which carry both a target range and an
        // origin span. The same flag is set for declaration, implementation and type definition.
        definition.setLinkSupport(true);
        textDocument.setDefinition(definition);
        DeclarationCapabilities declaration = new DeclarationCapabilities();
        declaration.setDynamicRegistration(true);
        declaration.setLinkSupport(true);
        textDocument.setDeclaration(declaration);
        DocumentHighlightCapabilities documentHighlight = new DocumentHighlightCapabilities();
        documentHighlight.setDynamicRegistration(true);
        textDocument.setDocumentHighlight(documentHighlight);
        DocumentLinkCapabilities documentLink = new DocumentLinkCapabilities();
        documentLink.setDynamicRegistration(true);
        documentLink.setTooltipSupport(true);
        textDocument.setDocumentLink(documentLink);
        DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
        documentSymbol.setDynamicRegistration(true);
        // The server may return a nested `DocumentSymbol` tree instead of a flat
        // `SymbolInformation` list.
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
        documentSymbol.setSymbolKind(new SymbolKindCapabilities(LspEnumEntries.symbolKinds));
        documentSymbol.setLabelSupport(true);
        documentSymbol.setTagSupport(new SymbolTagSupportCapabilities(LspEnumEntries.symbolTags));
        textDocument.setDocumentSymbol(documentSymbol);
        FoldingRangeCapabilities foldingRange = new FoldingRangeCapabilities();
        foldingRange.setDynamicRegistration(true);
        // Folding ranges may start and end at character offsets, not only on whole lines.
        foldingRange.setLineFoldingOnly(false);
        FoldingRangeKindSupportCapabilities foldingRangeKind = new FoldingRangeKindSupportCapabilities();
        foldingRangeKind.setValueSet(CollectionsKt.listOf(
                "comment",
                "imports",
                "region"));
        foldingRange.setFoldingRangeKind(foldingRangeKind);
        FoldingRangeSupportCapabilities foldingRangeSupport = new FoldingRangeSupportCapabilities();
        // Collapsed text lets a range supply its own placeholder string, shown when the region is
        // folded.
        foldingRangeSupport.setCollapsedText(true);
        foldingRange.setFoldingRange(foldingRangeSupport);
        textDocument.setFoldingRange(foldingRange);
        FormattingCapabilities formatting = new FormattingCapabilities();
        formatting.setDynamicRegistration(true);
        textDocument.setFormatting(formatting);
        ImplementationCapabilities implementation = new ImplementationCapabilities();
        implementation.setDynamicRegistration(true);
        implementation.setLinkSupport(true);
        textDocument.setImplementation(implementation);
        LinkedEditingRangeCapabilities linkedEditingRange = new LinkedEditingRangeCapabilities();
        linkedEditingRange.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRange);
        RangeFormattingCapabilities rangeFormatting = new RangeFormattingCapabilities();
        rangeFormatting.setDynamicRegistration(true);
        textDocument.setRangeFormatting(rangeFormatting);
        OnTypeFormattingCapabilities onTypeFormatting = new OnTypeFormattingCapabilities();
        onTypeFormatting.setDynamicRegistration(true);
        textDocument.setOnTypeFormatting(onTypeFormatting);
        HoverCapabilities hover = new HoverCapabilities();
        hover.setDynamicRegistration(true);
        // Hover content may be Markdown or plain text. The order tells the server which format the
        // client prefers.
        hover.setContentFormat(CollectionsKt.listOf(
                "markdown",
                "plaintext"));
        textDocument.setHover(hover);
        InlayHintCapabilities inlayHint = new InlayHintCapabilities();
        inlayHint.setDynamicRegistration(true);
        // Inlay hints may omit any of these properties, which the client then requests through
        // `inlayHint/resolve` when needed.
        inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(
                "tooltip",
                "textEdits",
                "label.tooltip",
                "label.location",
                "label.command")));
        textDocument.setInlayHint(inlayHint);
        SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
        selectionRange.setDynamicRegistration(true);
        textDocument.setSelectionRange(selectionRange);
        ReferencesCapabilities references = new ReferencesCapabilities();
        references.setDynamicRegistration(true);
        textDocument.setReferences(references);
        SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
        signatureHelp.setDynamicRegistration(true);
        // Context support makes the client send the currently active signature and the trigger
        // reason with each signature-help request.
        signatureHelp.setContextSupport(true);
        SignatureInformationCapabilities signatureInformation = new SignatureInformationCapabilities();
        // Active-parameter support lets each signature name its own active parameter rather than
        // relying only on the help-wide value.
        signatureInformation.setActiveParameterSupport(true);
        signatureInformation.setDocumentationFormat(CollectionsKt.listOf(
                "markdown",
                "plaintext"));
        signatureHelp.setSignatureInformation(signatureInformation);
        textDocument.setSignatureHelp(signatureHelp);
        // Synchronization enables will-save and did-save notifications. The client does not
        // advertise `willSaveWaitUntil`, so the server cannot return edits before a save.
        SynchronizationCapabilities synchronization = new SynchronizationCapabilities();
        synchronization.setDynamicRegistration(true);
        synchronization.setWillSave(true);
        synchronization.setDidSave(true);
        textDocument.setSynchronization(synchronization);
        TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
        typeDefinition.setDynamicRegistration(true);
        typeDefinition.setLinkSupport(true);
        textDocument.setTypeDefinition(typeDefinition);
        // Pull-diagnostics capabilities use the `DiagnosticCapabilitiesSupport` type and carry the
        // same diagnostic detail flags as push diagnostics below.
        DiagnosticCapabilitiesSupport diagnostic = new DiagnosticCapabilitiesSupport();
        diagnostic.setDynamicRegistration(true);
        diagnostic.setRelatedDocumentSupport(true);
        diagnostic.setCodeDescriptionSupport(true);
        diagnostic.setDataSupport(true);
        diagnostic.setRelatedInformation(true);
        // The right side of `Either` carries the structured tag-support object listing the
        // accepted diagnostic tags, instead of a plain boolean.
        diagnostic.setTagSupport(Either.forRight(new DiagnosticsTagSupport(LspEnumEntries.diagnosticTags)));
        textDocument.setDiagnostic(diagnostic);
        PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
        publishDiagnostics.setCodeDescriptionSupport(true);
        publishDiagnostics.setDataSupport(true);
        publishDiagnostics.setRelatedInformation(true);
        publishDiagnostics.setTagSupport(Either.forRight(new DiagnosticsTagSupport(LspEnumEntries.diagnosticTags)));
        // Version support means published diagnostics can name the document version they were
        // computed for.
        publishDiagnostics.setVersionSupport(true);
        textDocument.setPublishDiagnostics(publishDiagnostics);
        TypeHierarchyCapabilities typeHierarchy = new TypeHierarchyCapabilities();
        typeHierarchy.setDynamicRegistration(true);
        textDocument.setTypeHierarchy(typeHierarchy);
        CallHierarchyCapabilities callHierarchy = new CallHierarchyCapabilities();
        callHierarchy.setDynamicRegistration(true);
        textDocument.setCallHierarchy(callHierarchy);
        RenameCapabilities rename = new RenameCapabilities();
        rename.setDynamicRegistration(true);
        rename.setPrepareSupport(true);
        // Prepare support lets the server validate a rename location first. The identifier default
        // behavior allows a prepare result to defer to the client's own identifier rules for the
        // range.
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        rename.setHonorsChangeAnnotations(true);
        textDocument.setRename(rename);
        LinkedEditingRangeCapabilities linkedEditingRangeAgain = new LinkedEditingRangeCapabilities();
        linkedEditingRangeAgain.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRangeAgain);
        SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
        semanticTokens.setDynamicRegistration(true);
        SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests();
        // Delta support lets the server answer follow-up full requests with edits against the
        // previous token array instead of resending it all.
        SemanticTokensClientCapabilitiesRequestsFull full = new SemanticTokensClientCapabilitiesRequestsFull();
        full.setDelta(true);
        requests.setFull(Either.forRight(full));
        // The left (boolean) side set to false means the client never issues range-only semantic
        // token requests.
        requests.setRange(Either.forLeft(false));
        semanticTokens.setRequests(requests);
        // Token types and modifiers come from the registries at the time this call runs. Their
        // positions define the indices the server uses when encoding tokens.
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        // Relative is the only token encoding declared: each token's position is given as a delta
        // from the previous token.
        semanticTokens.setFormats(CollectionsKt.listOf("relative"));
        // Tokens may overlap and may span several lines, so the server does not need to split
        // multi-line tokens.
        semanticTokens.setOverlappingTokenSupport(true);
        semanticTokens.setMultilineTokenSupport(true);
        // Server cancel support permits the server to cancel a semantic token request, after which
        // the client re-triggers it.
        semanticTokens.setServerCancelSupport(true);
        // Augmenting means server tokens are layered on top of the client's own syntax
        // highlighting rather than replacing it.
        semanticTokens.setAugmentsSyntaxTokens(true);
        textDocument.setSemanticTokens(semanticTokens);
        return textDocument;
    }

    /**
     * Builds the window section: progress reporting, show-document and message requests.
     */
    private static final WindowClientCapabilities createWindowCapabilities() {
        WindowClientCapabilities window = new WindowClientCapabilities();
        // Work-done progress lets the server create progress indicators that the client displays.
        window.setWorkDoneProgress(true);
        ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
        // The server may ask the client to open a document or URI through `window/showDocument`.
        showDocument.setSupport(true);
        window.setShowDocument(showDocument);
        WindowShowMessageRequestCapabilities showMessage = new WindowShowMessageRequestCapabilities();
        WindowShowMessageRequestActionItemCapabilities messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
        // Action items in show-message requests may carry extra properties. The client returns
        // these unchanged in the chosen item.
        messageActionItem.setAdditionalPropertiesSupport(true);
        showMessage.setMessageActionItem(messageActionItem);
        window.setShowMessage(showMessage);
        return window;
    }
}
