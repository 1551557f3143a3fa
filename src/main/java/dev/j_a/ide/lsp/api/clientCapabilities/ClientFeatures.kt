/*
 * Models client capabilities as named predicates over lsp4j ClientCapabilities, so code can ask
 * whether a feature is in the capabilities. The features are grouped by capability section in
 * nested objects. Each predicate walks the nested capability objects directly.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeActionKind

/** A feature of the client, present when the client capabilities sent in `initialize` declare it. */
class ClientFeature(private val name: String, internal val isDeclared: (ClientCapabilities) -> Boolean) {
    /**
     * The name is what logs and messages show for the feature.
     */
    override fun toString() = name
}

/**
 * Runs the predicate inside runCatching. A predicate that reaches through an absent section (for
 * example a null codeAction before resolveSupport) throws a NullPointerException, and that counts
 * as not declared, so the result is false instead of an exception.
 */
operator fun ClientCapabilities.contains(feature: ClientFeature): Boolean = runCatching { feature.isDeclared(this) }.getOrDefault(false)

object ClientFeatures {
    object TextDocument {
        val codeActionResolve = ClientFeature("codeActionResolve") { it.textDocument.codeAction.resolveSupport != null }
        val optimizeImportsCodeAction = ClientFeature("optimizeImportsCodeAction") {
            // True only when the client lists SourceOrganizeImports among its code-action literal
            // kinds. A missing codeActionLiteralSupport falls to false through contains.
            CodeActionKind.SourceOrganizeImports in it.textDocument.codeAction.codeActionLiteralSupport.codeActionKind.valueSet
        }
        val diagnostic = ClientFeature("diagnostic") { it.textDocument.diagnostic != null }
        val documentColor = ClientFeature("documentColor") { it.textDocument.colorProvider != null }
        val documentLink = ClientFeature("documentLink") { it.textDocument.documentLink != null }
        val folding = ClientFeature("folding") { it.textDocument.foldingRange != null }
        val goToDeclaration = ClientFeature("goToDeclaration") { it.textDocument.declaration != null }
        val goToDefinition = ClientFeature("goToDefinition") { it.textDocument.definition != null }
        val implementation = ClientFeature("implementation") { it.textDocument.implementation != null }
        val linkedEditingRanges = ClientFeature("linkedEditingRanges") { it.textDocument.linkedEditingRange != null }
        val rename = ClientFeature("rename") { it.textDocument.rename != null }
        val typeDefinition = ClientFeature("typeDefinition") { it.textDocument.typeDefinition != null }
        val references = ClientFeature("references") { it.textDocument.references != null }
        val documentHighlight = ClientFeature("documentHighlight") { it.textDocument.documentHighlight != null }
        val selectionRange = ClientFeature("selectionRange") { it.textDocument.selectionRange != null }
    }

    object TextSync {
        /**
         * The lsp4j Boolean is nullable, and comparing with true makes an unset value count as not
         * declared.
         */
        val willSaveDocument = ClientFeature("willSaveDocument") { it.textDocument.synchronization.willSave == true }
    }

    object Window {
        /**
         * A null workDoneProgress also gives false, so without it the client does not support
         * server-created progress.
         */
        val workDoneProgressCreate = ClientFeature("workDoneProgressCreate") { it.window.workDoneProgress == true }
    }

    object Workspace {
        val didChangeConfiguration = ClientFeature("didChangeConfiguration") { it.workspace.didChangeConfiguration != null }
    }
}
