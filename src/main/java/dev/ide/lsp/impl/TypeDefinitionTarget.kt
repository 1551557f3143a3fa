package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Range

/** A place a server pointed to: a range of the document at the server URI [uri], for the element named [name]. */
data class TypeDefinitionTarget(val configurationId: LanguageServerConfigurationId, val uri: String, val range: Range, val name: String?) {
    companion object {
        /**
         * Only the URI and range are kept from a location.
         */
        fun create(id: LanguageServerConfigurationId, location: Location, name: String?) = TypeDefinitionTarget(id, location.uri, location.range, name)

        fun create(id: LanguageServerConfigurationId, link: LocationLink, name: String?) =
            TypeDefinitionTarget(id, link.targetUri, link.targetSelectionRange, name)
    }
}
