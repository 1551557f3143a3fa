/*
 * Asks the language server for call hierarchy items at a fixed document position, then turns the
 * single returned item into a root node descriptor for the browser's tree. The network request is
 * made first, outside any lock, and only the descriptor construction runs inside a read action.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy

import com.intellij.openapi.application.readAction
import com.intellij.psi.PsiElement

import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.CallHierarchyItemAdapter

import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * Asks the language server to prepare the call hierarchy at the given position and
 * builds the root node descriptor when the server returns exactly one item.
 */
internal class CallHierarchyNodeLoader(
    private val browser: LanguageServerCallHierarchyBrowser,
    private val documentId: TextDocumentIdentifier,
    private val position: Position,
    private val element: PsiElement,
) {

    /**
     * Returns null when the request yields null, so callers must treat a missing root as a
     * possible outcome.
     */
    suspend fun load(): LanguageServerHierarchyNodeDescriptor? {
        val items = browser.configuration.sendRequestAsync {
            it.textDocumentService.prepareCallHierarchy(
                CallHierarchyPrepareParams(documentId, position),
            )
        } ?: return null

        // singleOrNull gives null both for an empty list and for two or more items, so a server
        // answering with 2 candidates produces no root at all.
        val item = items.singleOrNull() ?: return null
        // Building the descriptor touches the project and PSI element, so it is wrapped in
        // readAction to hold the read lock.
        return readAction { createNodeDescriptor(browser, element, item) }
    }

    /**
     * The item is wrapped in an adapter together with the configuration id.
     */
    private fun createNodeDescriptor(
        browser: LanguageServerCallHierarchyBrowser,
        element: PsiElement,
        item: CallHierarchyItem,
    ) = LanguageServerHierarchyNodeDescriptor(
        browser.project,
        null,
        true,
        browser.support(),
        element,
        CallHierarchyItemAdapter(browser.configuration.id, item),
    )
}
