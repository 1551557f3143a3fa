/*
 * Exposes an lsp4j CallHierarchyItem, together with its server configuration id, through the
 * shared hierarchy item interface, so the hierarchy code can handle call and type items alike.
 * Each property reads through to the wrapped item on every access.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import org.eclipse.lsp4j.CallHierarchyItem

/** A call hierarchy item of a server as a node item. */
class CallHierarchyItemAdapter(override val configurationId: LanguageServerConfigurationId, val item: CallHierarchyItem) : LanguageServerHierarchyItem {
    override val name get() = item.name
    override val detail get() = item.detail
    override val kind get() = item.kind
    override val uri get() = item.uri
    override val range get() = item.range
    /**
     * The selection range is the part revealed when the item is picked, such as the name, while
     * the range covers the whole declaration.
     */
    override val selectionRange get() = item.selectionRange
}
