/*
 * Exposes an lsp4j TypeHierarchyItem, together with its server configuration id, through the
 * shared hierarchy item interface used by the hierarchy nodes. Every property reads through to the
 * wrapped item on each access, so the adapter holds no copies.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyItem

/** A type hierarchy item of a server as a node item. */
class TypeHierarchyItemAdapter(override val configurationId: LanguageServerConfigurationId, val item: TypeHierarchyItem) : LanguageServerHierarchyItem {
    override val name get() = item.name
    override val detail get() = item.detail
    override val kind get() = item.kind
    override val uri get() = item.uri
    override val range get() = item.range
    /**
     * The selection range is what is revealed on navigation, while the range spans the whole type
     * declaration.
     */
    override val selectionRange get() = item.selectionRange
}
