/*
 * Describes each LSP feature, and each server method the client sends, as a value holding its
 * method name, its options class and a function that reads the same options from the static
 * initialize capabilities. A static reader gives null when the server does not offer the feature
 * and an options object otherwise, so static and dynamic offers share one type. The option helpers
 * turn Boolean-or-options capabilities into that form. RegisteredOptions then picks between a
 * dynamic registration by id, the newest one, and the static options.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.CallHierarchyRegistrationOptions
import org.eclipse.lsp4j.CodeActionOptions
import org.eclipse.lsp4j.CodeActionRegistrationOptions
import org.eclipse.lsp4j.ColorProviderOptions
import org.eclipse.lsp4j.CompletionRegistrationOptions
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DeclarationRegistrationOptions
import org.eclipse.lsp4j.DefinitionRegistrationOptions
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.DiagnosticRegistrationOptions
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.DocumentHighlightRegistrationOptions
import org.eclipse.lsp4j.DocumentLinkRegistrationOptions
import org.eclipse.lsp4j.DocumentSymbolOptions
import org.eclipse.lsp4j.DocumentFormattingRegistrationOptions
import org.eclipse.lsp4j.DocumentRangeFormattingRegistrationOptions
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileOperationsServerCapabilities
import org.eclipse.lsp4j.FoldingRangeProviderOptions
import org.eclipse.lsp4j.HoverOptions
import org.eclipse.lsp4j.ImplementationRegistrationOptions
import org.eclipse.lsp4j.InlayHintRegistrationOptions
import org.eclipse.lsp4j.LinkedEditingRangeRegistrationOptions
import org.eclipse.lsp4j.ReferenceRegistrationOptions
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.RenameOptions
import org.eclipse.lsp4j.SelectionRangeRegistrationOptions
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SignatureHelpRegistrationOptions
import org.eclipse.lsp4j.TextDocumentChangeRegistrationOptions
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.TextDocumentSaveRegistrationOptions
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TypeDefinitionRegistrationOptions
import org.eclipse.lsp4j.TypeHierarchyRegistrationOptions
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceSymbolOptions
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A feature a server offers, either in the capabilities of its `initialize` result ([fromStatic]) or by a dynamic
 * registration of [method] whose options ([optionsClass]) pass [accepts].
 */
class ServerFeature<V>(
    val name: String,
    val method: String,
    val optionsClass: Class<V>,
    internal val fromStatic: (ServerCapabilities) -> V?,
    internal val accepts: (V) -> Boolean = { true },
) {
    // The feature name is what appears when a feature is printed.
    override fun toString() = name
}

/** What a server registered for [ServerRequest.method], statically or dynamically. */
class RegisteredOptions<O : Any>(private val static: O?, private val dynamic: Map<String, O>) {
    /** The options of the registration [registrationId], or, without an id, the newest registration's or the static ones. */
    fun findOptions(registrationId: String?, disabledReason: String?): O? =
        if (registrationId != null) dynamic[registrationId] else dynamic.values.lastOrNull() ?: static
}

/**
 * Holds a server's static and dynamically registered options: registrations come in through
 * register and unregister, and get and find read them for a request or a feature.
 */
interface ServerCapabilitiesStore {
    fun register(registration: Registration)
    fun unregister(unregistration: Unregistration)
    fun <O : Any> get(request: ServerRequest<*, O>): RegisteredOptions<O>
    fun <V> find(owner: VirtualFile?, feature: ServerFeature<V>): V?
}

/**
 * A server method the client sends, with P its params and O its options; fromStatic reads O from
 * the initialize capabilities or gives null.
 */
open class ServerRequest<P, O : Any>(val method: String, val optionsClass: Class<O>, internal val fromStatic: (ServerCapabilities) -> O?)

/**
 * Adds R as the response type only; no member uses it, and Nothing? marks a response with no
 * value.
 */
class ServerRequestWithResponse<P, out R, O : Any>(method: String, optionsClass: Class<O>, fromStatic: (ServerCapabilities) -> O?) :
    ServerRequest<P, O>(method, optionsClass, fromStatic)

/**
 * Normalises a Boolean-or-options capability: absent gives null, true gives default(), false gives
 * null, and options go through convert. E.g. hoverProvider = true yields HoverOptions(), while
 * false switches hover off.
 */
private fun <T, V> Either<Boolean, T>?.option(default: () -> V, convert: (T) -> V): V? = when {
    this == null -> null
    isLeft -> if (left == true) default() else null
    else -> convert(right)
}

/**
 * Uses default() on both sides, so options the server sent are dropped: definitionProvider with
 * DefinitionOptions still yields a fresh DefinitionRegistrationOptions().
 */
private fun <V> Either<Boolean, *>?.option(default: () -> V): V? = option(default) { default() }

/**
 * Null when the server sent no workspace capabilities or no file operations.
 */
private fun fileOperations(capabilities: ServerCapabilities): FileOperationsServerCapabilities? = capabilities.workspace?.fileOperations

/**
 * The sync setting is either a bare kind or options whose change field holds it; null if the
 * server sent no sync setting.
 */
private fun syncKind(capabilities: ServerCapabilities): TextDocumentSyncKind? =
    capabilities.textDocumentSync?.let { if (it.isLeft) it.left else it.right.change }

/**
 * Both sync features share textDocument/didChange and differ only by kind: statically the server's
 * kind must equal it, and a dynamic registration must carry the same syncKind. A server with
 * Incremental offers only incrementalTextDocumentSync; one with None offers neither.
 */
private fun syncFeature(name: String, kind: TextDocumentSyncKind) = ServerFeature(
    name, "textDocument/didChange", TextDocumentChangeRegistrationOptions::class.java,
    { if (syncKind(it) == kind) TextDocumentChangeRegistrationOptions(kind) else null },
    { it.syncKind == kind },
)

/**
 * Features grouped as TextDocument, TextSync and Workspace; the feature name, not the method,
 * tells entries apart, as several share a method.
 */
object ServerFeatures {
    object TextDocument {
        /**
         * true gives empty options; sent options are copied into registration options with their
         * kinds and resolve flag.
         */
        val codeAction = ServerFeature("codeAction", "textDocument/codeAction", CodeActionRegistrationOptions::class.java, {
            it.codeActionProvider.option({ CodeActionRegistrationOptions() }) { options: CodeActionOptions ->
                CodeActionRegistrationOptions(options.codeActionKinds).apply { resolveProvider = options.resolveProvider }
            }
        })
        /**
         * Shares codeAction's method but is offered only where resolveProvider is true, both
         * statically and for registrations; a bare true does not count, as it has no options to
         * carry the flag.
         */
        val codeActionResolve = ServerFeature("codeActionResolve", "textDocument/codeAction", CodeActionRegistrationOptions::class.java, {
            it.codeActionProvider?.right?.takeIf { o -> o.resolveProvider == true }
                ?.let { o -> CodeActionRegistrationOptions(o.codeActionKinds).apply { resolveProvider = true } }
        }, { it.resolveProvider == true })
        /**
         * The capability is already the registration options type, so it is used as is.
         */
        val diagnostic = ServerFeature("diagnostic", "textDocument/diagnostic", DiagnosticRegistrationOptions::class.java, {
            it.diagnosticProvider
        })
        /**
         * Two-argument option with an identity convert keeps sent options; folding,
         * goToDeclaration, rename, callHierarchy, documentSymbol, hover, inlayHint, typeHierarchy
         * and workspaceSymbol do the same.
         */
        val documentColor = ServerFeature("documentColor", "textDocument/documentColor", ColorProviderOptions::class.java, {
            it.colorProvider.option({ ColorProviderOptions() }) { o -> o }
        })
        /**
         * Only the resolve flag of the link options is carried over.
         */
        val documentLink = ServerFeature("documentLink", "textDocument/documentLink", DocumentLinkRegistrationOptions::class.java, {
            it.documentLinkProvider?.let { o -> DocumentLinkRegistrationOptions(o.resolveProvider) }
        })
        val folding = ServerFeature("folding", "textDocument/foldingRange", FoldingRangeProviderOptions::class.java, {
            it.foldingRangeProvider.option({ FoldingRangeProviderOptions() }) { o -> o }
        })
        val goToDeclaration = ServerFeature("goToDeclaration", "textDocument/declaration", DeclarationRegistrationOptions::class.java, {
            it.declarationProvider.option({ DeclarationRegistrationOptions() }) { o -> o }
        })
        /**
         * One-argument option: sent DefinitionOptions are replaced by empty defaults; the same
         * holds for implementation, linkedEditingRange, typeDefinition, references,
         * documentHighlight, selectionRange, formatting and rangeFormatting.
         */
        val goToDefinition = ServerFeature("goToDefinition", "textDocument/definition", DefinitionRegistrationOptions::class.java, {
            it.definitionProvider.option({ DefinitionRegistrationOptions() })
        })
        val implementation = ServerFeature("implementation", "textDocument/implementation", ImplementationRegistrationOptions::class.java, {
            it.implementationProvider.option({ ImplementationRegistrationOptions() })
        })
        val linkedEditingRange = ServerFeature("linkedEditingRange", "textDocument/linkedEditingRange", LinkedEditingRangeRegistrationOptions::class.java, {
            it.linkedEditingRangeProvider.option({ LinkedEditingRangeRegistrationOptions() })
        })
        /**
         * Shares rename's method; offered only for RenameOptions with prepareProvider true, and
         * only such registrations are accepted.
         */
        val prepareRename = ServerFeature("prepareRename", "textDocument/rename", RenameOptions::class.java, {
            it.renameProvider?.right?.takeIf { o -> o.prepareProvider == true }
        }, { it.prepareProvider == true })
        /**
         * Either true or any RenameOptions enables rename, whether or not prepare is offered.
         */
        val rename = ServerFeature("rename", "textDocument/rename", RenameOptions::class.java, {
            it.renameProvider.option({ RenameOptions() }) { o -> o }
        })
        val typeDefinition = ServerFeature("typeDefinition", "textDocument/typeDefinition", TypeDefinitionRegistrationOptions::class.java, {
            it.typeDefinitionProvider.option({ TypeDefinitionRegistrationOptions() })
        })
        val references = ServerFeature("references", "textDocument/references", ReferenceRegistrationOptions::class.java, {
            it.referencesProvider.option({ ReferenceRegistrationOptions() })
        })
        val documentHighlight = ServerFeature("documentHighlight", "textDocument/documentHighlight", DocumentHighlightRegistrationOptions::class.java, {
            it.documentHighlightProvider.option({ DocumentHighlightRegistrationOptions() })
        })
        val selectionRange = ServerFeature("selectionRange", "textDocument/selectionRange", SelectionRangeRegistrationOptions::class.java, {
            it.selectionRangeProvider.option({ SelectionRangeRegistrationOptions() })
        })
        val callHierarchy = ServerFeature("callHierarchy", "textDocument/prepareCallHierarchy", CallHierarchyRegistrationOptions::class.java, {
            it.callHierarchyProvider.option({ CallHierarchyRegistrationOptions() }) { o -> o }
        })
        val documentSymbol = ServerFeature("documentSymbol", "textDocument/documentSymbol", DocumentSymbolOptions::class.java, {
            it.documentSymbolProvider.option({ DocumentSymbolOptions() }) { o -> o }
        })
        val hover = ServerFeature("hover", "textDocument/hover", HoverOptions::class.java, {
            it.hoverProvider.option({ HoverOptions() }) { o -> o }
        })
        val inlayHint = ServerFeature("inlayHint", "textDocument/inlayHint", InlayHintRegistrationOptions::class.java, {
            it.inlayHintProvider.option({ InlayHintRegistrationOptions() }) { o -> o }
        })
        val typeHierarchy = ServerFeature("typeHierarchy", "textDocument/prepareTypeHierarchy", TypeHierarchyRegistrationOptions::class.java, {
            it.typeHierarchyProvider.option({ TypeHierarchyRegistrationOptions() }) { o -> o }
        })
        /**
         * Not an Either: present options enable completion, with only trigger characters and the
         * resolve flag copied.
         */
        val completion = ServerFeature("completion", "textDocument/completion", CompletionRegistrationOptions::class.java, {
            it.completionProvider?.let { o -> CompletionRegistrationOptions(o.triggerCharacters, o.resolveProvider) }
        })
        val formatting = ServerFeature("formatting", "textDocument/formatting", DocumentFormattingRegistrationOptions::class.java, {
            it.documentFormattingProvider.option({ DocumentFormattingRegistrationOptions() })
        })
        val rangeFormatting = ServerFeature("rangeFormatting", "textDocument/rangeFormatting", DocumentRangeFormattingRegistrationOptions::class.java, {
            it.documentRangeFormattingProvider.option({ DocumentRangeFormattingRegistrationOptions() })
        })
        /**
         * Used as sent; there is no Boolean form to normalise.
         */
        val semanticTokens = ServerFeature("semanticTokens", "textDocument/semanticTokens", SemanticTokensWithRegistrationOptions::class.java, {
            it.semanticTokensProvider
        })
        /**
         * Only the trigger characters are copied into the registration options.
         */
        val signatureHelp = ServerFeature("signatureHelp", "textDocument/signatureHelp", SignatureHelpRegistrationOptions::class.java, {
            it.signatureHelpProvider?.let { o -> SignatureHelpRegistrationOptions(o.triggerCharacters) }
        })
    }

    // Document synchronisation features: the two kinds of change sync, save notification and
    // will-save.
    object TextSync {
        val fullTextDocumentSync = syncFeature("fullTextDocumentSync", TextDocumentSyncKind.Full)
        val incrementalTextDocumentSync = syncFeature("incrementalTextDocumentSync", TextDocumentSyncKind.Incremental)
        /**
         * Needs the options form of sync: a bare sync kind gives null. save = true means no text
         * is included; save with options keeps includeText; save = false gives null.
         */
        val didSave = ServerFeature("didSave", "textDocument/didSave", TextDocumentSaveRegistrationOptions::class.java, {
            it.textDocumentSync?.right?.save?.let { save ->
                if (save.isRight) TextDocumentSaveRegistrationOptions(save.right.includeText) else if (save.left) TextDocumentSaveRegistrationOptions(false) else null
            }
        })
        /**
         * Offered only when the sync options set willSave to true.
         */
        val willSaveDocument = ServerFeature("willSaveDocument", "textDocument/willSave", TextDocumentRegistrationOptions::class.java, {
            it.textDocumentSync?.right?.takeIf { o -> o.willSave == true }?.let { TextDocumentRegistrationOptions() }
        })
    }

    object Workspace {
        /** LSP has no static flag for it: a client may always send the notification. */
        val didChangeConfiguration = ServerFeature("didChangeConfiguration", "workspace/didChangeConfiguration", Any::class.java, { Any() })
        /**
         * Any left value of changeNotifications, or a right value of true, means the server takes
         * folder change notifications; false or absent gives null.
         */
        val didChangeWorkspaceFolders = ServerFeature("didChangeWorkspaceFolders", "workspace/didChangeWorkspaceFolders", Any::class.java, {
            it.workspace?.workspaceFolders?.changeNotifications?.let { n -> if (n.isLeft || n.right == true) Any() else null }
        })
        val workspaceSymbol = ServerFeature("workspaceSymbol", "workspace/symbol", WorkspaceSymbolOptions::class.java, {
            it.workspaceSymbolProvider.option({ WorkspaceSymbolOptions() }) { o -> o }
        })
    }
}

/**
 * Requests and notifications the client sends, described by method and options rather than as
 * features.
 */
object ServerRequests {
    object Workspace {
        /**
         * fromStatic always gives null, so only a dynamic registration can enable this
         * notification.
         */
        val didChangeWatchedFiles = ServerRequest<DidChangeWatchedFilesParams, DidChangeWatchedFilesRegistrationOptions>(
            "workspace/didChangeWatchedFiles", DidChangeWatchedFilesRegistrationOptions::class.java) { null }
        /**
         * The will* requests read their options from workspace.fileOperations and may answer with
         * a WorkspaceEdit, or null.
         */
        val willCreateFiles = ServerRequestWithResponse<CreateFilesParams, WorkspaceEdit?, FileOperationOptions>(
            "workspace/willCreateFiles", FileOperationOptions::class.java) { fileOperations(it)?.willCreate }
        val willDeleteFiles = ServerRequestWithResponse<DeleteFilesParams, WorkspaceEdit?, FileOperationOptions>(
            "workspace/willDeleteFiles", FileOperationOptions::class.java) { fileOperations(it)?.willDelete }
        val willRenameFiles = ServerRequestWithResponse<RenameFilesParams, WorkspaceEdit?, FileOperationOptions>(
            "workspace/willRenameFiles", FileOperationOptions::class.java) { fileOperations(it)?.willRename }
        /**
         * The did* notifications use the same options; their Nothing? response carries no value.
         */
        val didCreateFiles = ServerRequestWithResponse<CreateFilesParams, Nothing?, FileOperationOptions>(
            "workspace/didCreateFiles", FileOperationOptions::class.java) { fileOperations(it)?.didCreate }
        val didDeleteFiles = ServerRequestWithResponse<DeleteFilesParams, Nothing?, FileOperationOptions>(
            "workspace/didDeleteFiles", FileOperationOptions::class.java) { fileOperations(it)?.didDelete }
        val didRenameFiles = ServerRequestWithResponse<RenameFilesParams, Nothing?, FileOperationOptions>(
            "workspace/didRenameFiles", FileOperationOptions::class.java) { fileOperations(it)?.didRename }
    }
}
