package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import java.util.List;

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
    // Per-position masks used when unpacking the packed string table.
    private static final int[] CHUNK_MASKS = {31, 125, 75, 99, 45, 87, 26};

    // Initial key shift, selected by the first character of an encrypted entry.
    private static final int[] KEY_SHIFTS = {
            62, 104, 172, 206, 222, 242, 118, 14, 51, 231,
            154, 60, 166, 1, 226, 71, 187, 134, 153, 93,
            195, 92, 108, 50, 247, 208, 145, 112, 105, 94,
            90, 162, 254, 237, 125, 173, 87, 117, 102, 249,
            110, 65, 6, 181, 186, 86, 42, 84, 98, 198,
            229, 200, 10, 32, 204, 179, 115, 167, 103, 114,
            188, 80, 21, 73, 148, 209, 252, 43, 116, 99,
            191, 56, 131, 127, 26, 82, 4, 135, 97, 144,
            57, 220, 54, 68, 22, 0, 216, 211, 185, 255,
            161, 190, 197, 39, 159, 213, 203, 245, 171, 95,
            170, 16, 138, 49, 58, 235, 194, 218, 182, 157,
            241, 33, 132, 29, 69, 158, 140, 150, 253, 15,
            48, 8, 151, 189, 77, 96, 55, 41, 223, 232,
            34, 130, 248, 70, 124, 175, 234, 44, 230, 233,
            11, 149, 3, 180, 129, 133, 221, 64, 137, 79,
            240, 88, 72, 119, 7, 128, 111, 109, 165, 36,
            155, 89, 210, 184, 46, 174, 212, 193, 147, 13,
            107, 47, 243, 228, 37, 81, 5, 146, 251, 136,
            244, 106, 164, 85, 122, 30, 40, 83, 74, 2,
            28, 35, 75, 18, 123, 225, 168, 201, 205, 139,
            59, 169, 100, 176, 67, 227, 192, 207, 38, 246,
            236, 23, 152, 215, 17, 141, 113, 142, 238, 224,
            178, 78, 120, 9, 121, 66, 20, 52, 101, 126,
            214, 202, 199, 196, 143, 250, 63, 45, 27, 24,
            19, 53, 156, 31, 239, 217, 91, 219, 25, 12,
            76, 160, 61, 163, 177, 183
    };

    private static final String[] ENCRYPTED_STRINGS;
    private static final String[] DECRYPTED_STRINGS;

    static {
        String[] strings = new String[60];
        int count = 0;

        // Each packed table is a sequence of entries, each prefixed by its length.
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0007';
        int position = -1;
        do {
            position++;
            strings[count++] = unpackChunk(packed.substring(position, position + chunkLength), 67);
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
            }
        } while (position < packedLength);

        packed = "";
        packedLength = ""
                .length();
        chunkLength = '\u0010';
        position = -1;
        do {
            position++;
            strings[count++] = unpackChunk(packed.substring(position, position + chunkLength), 109);
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
            }
        } while (position < packedLength);

        ENCRYPTED_STRINGS = strings;
        DECRYPTED_STRINGS = new String[60];
    }

    public static final ClientCapabilities createClientCapabilities() {
        ClientCapabilities capabilities = new ClientCapabilities(createWorkspaceCapabilities(), createTextDocumentCapabilities(), createWindowCapabilities(), null);
        GeneralClientCapabilities general = new GeneralClientCapabilities();
        general.setPositionEncodings(CollectionsKt.listOf(
                decryptString(12094, -1079),
                decryptString(12092, 4446),
                decryptString(12089, 11206)));
        general.setRegularExpressions(new RegularExpressionsCapabilities(decryptString(12073, -7612), decryptString(12081, 20286)));
        general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));
        MarkdownCapabilities markdown = new MarkdownCapabilities(decryptString(12070, 11938), decryptString(12082, -9990));
        markdown.setAllowedTags(CollectionsKt.listOf(
                decryptString(12042, 16634),
                decryptString(12059, -1809),
                decryptString(12044, 17877),
                decryptString(12057, -12896),
                decryptString(12041, 26750),
                decryptString(12069, 13698),
                decryptString(12048, -27813),
                decryptString(12095, 5632),
                decryptString(12078, -5940),
                decryptString(12054, -2951),
                decryptString(12032, -14934),
                decryptString(12063, 18994),
                decryptString(12050, -7679),
                decryptString(12084, -14170),
                decryptString(12086, -8952),
                "",
                decryptString(12085, 7968),
                decryptString(12075, 627),
                decryptString(12037, -18763),
                decryptString(12056, 15794),
                "",
                decryptString(12034, -16858),
                decryptString(12052, 3116),
                decryptString(12058, 19120),
                decryptString(12080, 26311)));
        general.setMarkdown(markdown);
        capabilities.setGeneral(general);
        return capabilities;
    }

    private static final WorkspaceClientCapabilities createWorkspaceCapabilities() {
        WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
        workspace.setApplyEdit(true);
        CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
        codeLens.setRefreshSupport(true);
        workspace.setCodeLens(codeLens);
        workspace.setConfiguration(true);
        DidChangeConfigurationCapabilities didChangeConfiguration = new DidChangeConfigurationCapabilities();
        didChangeConfiguration.setDynamicRegistration(true);
        workspace.setDidChangeConfiguration(didChangeConfiguration);
        DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
        diagnostics.setRefreshSupport(true);
        workspace.setDiagnostics(diagnostics);
        DidChangeWatchedFilesCapabilities didChangeWatchedFiles = new DidChangeWatchedFilesCapabilities();
        didChangeWatchedFiles.setDynamicRegistration(true);
        didChangeWatchedFiles.setRelativePatternSupport(true);
        workspace.setDidChangeWatchedFiles(didChangeWatchedFiles);
        ExecuteCommandCapabilities executeCommand = new ExecuteCommandCapabilities();
        executeCommand.setDynamicRegistration(true);
        workspace.setExecuteCommand(executeCommand);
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
        SymbolCapabilities symbol = new SymbolCapabilities();
        symbol.setDynamicRegistration(true);
        symbol.setSymbolKind(new SymbolKindCapabilities((List) LspEnumEntries.symbolKinds));
        symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(decryptString(12047,
                -25))));
        symbol.setTagSupport(new SymbolTagSupportCapabilities((List) LspEnumEntries.symbolTags));
        workspace.setSymbol(symbol);
        WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
        workspaceEdit.setDocumentChanges(true);
        workspaceEdit.setNormalizesLineEndings(true);
        workspaceEdit.setResourceOperations(CollectionsKt.listOf(
                decryptString(12083, 7707),
                decryptString(12038, 14688),
                decryptString(12072, -23160)));
        workspaceEdit.setFailureHandling(decryptString(12046, 8806));
        workspaceEdit.setChangeAnnotationSupport(null);
        workspace.setWorkspaceEdit(workspaceEdit);
        workspace.setWorkspaceFolders(true);
        return workspace;
    }

    private static final TextDocumentClientCapabilities createTextDocumentCapabilities() {
        TextDocumentClientCapabilities textDocument = new TextDocumentClientCapabilities();
        CodeActionCapabilities codeAction = new CodeActionCapabilities();
        codeAction.setDynamicRegistration(true);
        codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(decryptString(12060, 1196))));
        codeAction.setDataSupport(true);
        codeAction.setIsPreferredSupport(true);
        codeAction.setDisabledSupport(true);
        codeAction.setHonorsChangeAnnotations(true);
        CodeActionLiteralSupportCapabilities literalSupport = new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities codeActionKind = new CodeActionKindCapabilities();
        codeActionKind.setValueSet(CollectionsKt.listOf(
                "",
                decryptString(12088, -9056),
                decryptString(12074, 8518),
                decryptString(12068, 28068),
                decryptString(12043, -25639),
                decryptString(12076, -21953),
                decryptString(12049, 9432),
                decryptString(12036, 2778),
                decryptString(12091, -3352)));
        literalSupport.setCodeActionKind(codeActionKind);
        codeAction.setCodeActionLiteralSupport(literalSupport);
        textDocument.setCodeAction(codeAction);
        CodeLensCapabilities codeLens = new CodeLensCapabilities();
        codeLens.setDynamicRegistration(true);
        textDocument.setCodeLens(codeLens);
        CompletionCapabilities completion = new CompletionCapabilities();
        completion.setDynamicRegistration(true);
        CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
        completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(
                decryptString(12045, -28560),
                decryptString(12093, -3159))));
        completionItem.setCommitCharactersSupport(false);
        completion.setCompletionItemKind(new CompletionItemKindCapabilities((List) LspEnumEntries.completionItemKinds));
        completion.setContextSupport(true);
        completionItem.setDeprecatedSupport(true);
        completionItem.setDocumentationFormat(CollectionsKt.listOf(
                decryptString(12039, -4396),
                decryptString(12090, 29726)));
        completionItem.setInsertReplaceSupport(true);
        completionItem.setLabelDetailsSupport(true);
        completionItem.setPreselectSupport(false);
        completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(decryptString(12033,
                -7009))));
        completionItem.setSnippetSupport(true);
        completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
        completion.setCompletionItem(completionItem);
        textDocument.setCompletion(completion);
        ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
        colorProvider.setDynamicRegistration(true);
        textDocument.setColorProvider(colorProvider);
        DefinitionCapabilities definition = new DefinitionCapabilities();
        definition.setDynamicRegistration(true);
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
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
        documentSymbol.setSymbolKind(new SymbolKindCapabilities((List) LspEnumEntries.symbolKinds));
        documentSymbol.setLabelSupport(true);
        documentSymbol.setTagSupport(new SymbolTagSupportCapabilities((List) LspEnumEntries.symbolTags));
        textDocument.setDocumentSymbol(documentSymbol);
        FoldingRangeCapabilities foldingRange = new FoldingRangeCapabilities();
        foldingRange.setDynamicRegistration(true);
        foldingRange.setLineFoldingOnly(false);
        FoldingRangeKindSupportCapabilities foldingRangeKind = new FoldingRangeKindSupportCapabilities();
        foldingRangeKind.setValueSet(CollectionsKt.listOf(
                decryptString(12079, 645),
                decryptString(12062, 18495),
                decryptString(12053, 2056)));
        foldingRange.setFoldingRangeKind(foldingRangeKind);
        FoldingRangeSupportCapabilities foldingRangeSupport = new FoldingRangeSupportCapabilities();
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
        hover.setContentFormat(CollectionsKt.listOf(
                decryptString(12087, -22573),
                decryptString(12055, 5396)));
        textDocument.setHover(hover);
        InlayHintCapabilities inlayHint = new InlayHintCapabilities();
        inlayHint.setDynamicRegistration(true);
        inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(
                decryptString(12071, 14225),
                decryptString(12061, -7590),
                decryptString(12077, -13124),
                decryptString(12035, -26321),
                decryptString(12051, 18980))));
        textDocument.setInlayHint(inlayHint);
        SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
        selectionRange.setDynamicRegistration(true);
        textDocument.setSelectionRange(selectionRange);
        ReferencesCapabilities references = new ReferencesCapabilities();
        references.setDynamicRegistration(true);
        textDocument.setReferences(references);
        SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
        signatureHelp.setDynamicRegistration(true);
        signatureHelp.setContextSupport(true);
        SignatureInformationCapabilities signatureInformation = new SignatureInformationCapabilities();
        signatureInformation.setActiveParameterSupport(true);
        signatureInformation.setDocumentationFormat(CollectionsKt.listOf(
                decryptString(12087, -22573),
                decryptString(12055, 5396)));
        signatureHelp.setSignatureInformation(signatureInformation);
        textDocument.setSignatureHelp(signatureHelp);
        SynchronizationCapabilities synchronization = new SynchronizationCapabilities();
        synchronization.setDynamicRegistration(true);
        synchronization.setWillSave(true);
        synchronization.setDidSave(true);
        textDocument.setSynchronization(synchronization);
        TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
        typeDefinition.setDynamicRegistration(true);
        typeDefinition.setLinkSupport(true);
        textDocument.setTypeDefinition(typeDefinition);
        DiagnosticCapabilitiesSupport diagnostic = new DiagnosticCapabilitiesSupport();
        diagnostic.setDynamicRegistration(true);
        diagnostic.setRelatedDocumentSupport(true);
        diagnostic.setCodeDescriptionSupport(true);
        diagnostic.setDataSupport(true);
        diagnostic.setRelatedInformation(true);
        diagnostic.setTagSupport(Either.forRight(new DiagnosticsTagSupport((List) LspEnumEntries.diagnosticTags)));
        textDocument.setDiagnostic(diagnostic);
        PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
        publishDiagnostics.setCodeDescriptionSupport(true);
        publishDiagnostics.setDataSupport(true);
        publishDiagnostics.setRelatedInformation(true);
        publishDiagnostics.setTagSupport(Either.forRight(new DiagnosticsTagSupport((List) LspEnumEntries.diagnosticTags)));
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
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        rename.setHonorsChangeAnnotations(true);
        textDocument.setRename(rename);
        LinkedEditingRangeCapabilities linkedEditingRangeAgain = new LinkedEditingRangeCapabilities();
        linkedEditingRangeAgain.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRangeAgain);
        SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
        semanticTokens.setDynamicRegistration(true);
        SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests();
        SemanticTokensClientCapabilitiesRequestsFull full = new SemanticTokensClientCapabilitiesRequestsFull();
        full.setDelta(true);
        requests.setFull(Either.forRight(full));
        requests.setRange(Either.forLeft(false));
        semanticTokens.setRequests(requests);
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        semanticTokens.setFormats(CollectionsKt.listOf(decryptString(12040, -12803)));
        semanticTokens.setOverlappingTokenSupport(true);
        semanticTokens.setMultilineTokenSupport(true);
        semanticTokens.setServerCancelSupport(true);
        semanticTokens.setAugmentsSyntaxTokens(true);
        textDocument.setSemanticTokens(semanticTokens);
        return textDocument;
    }

    private static final WindowClientCapabilities createWindowCapabilities() {
        WindowClientCapabilities window = new WindowClientCapabilities();
        window.setWorkDoneProgress(true);
        ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
        showDocument.setSupport(true);
        window.setShowDocument(showDocument);
        WindowShowMessageRequestCapabilities showMessage = new WindowShowMessageRequestCapabilities();
        WindowShowMessageRequestActionItemCapabilities messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
        messageActionItem.setAdditionalPropertiesSupport(true);
        showMessage.setMessageActionItem(messageActionItem);
        window.setShowMessage(showMessage);
        return window;
    }

    // Unmasks one entry of a packed string table; every entry has at least one character.
    private static String unpackChunk(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ (key ^ CHUNK_MASKS[index % 7]));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    // Decrypts the table entry selected by id and caches the result.
    private static String decryptString(int id, int seed) {
        int index = (id ^ 0x2f1e) & 0xffff;
        if (DECRYPTED_STRINGS[index] == null) {
            char[] chars = ENCRYPTED_STRINGS[index].toCharArray();
            int shift = KEY_SHIFTS[chars[0] & 0xff];
            int evenKey = (seed & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            DECRYPTED_STRINGS[index] = new String(chars).intern();
        }
        return DECRYPTED_STRINGS[index];
    }
}
