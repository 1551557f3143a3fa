/*
 * Lets the IDE's symbol popups list a workspace symbol from a language server and jump to it. The
 * target URI comes from whichever side of the location is present and is mapped out of the
 * server's form by the configuration. navigate takes the range from a full Location when there is
 * one. Otherwise it blocks, cancellably, on a resolve through ServerRangeResolver. It then turns
 * the range start into a document offset with the server's position encoding and opens the file
 * there.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.findDocument
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A workspace symbol in the Go to Class / Go to Symbol popups. A symbol whose location has no range is resolved
 * (`workspaceSymbol/resolve`) when it is navigated to.
 */
class LanguageServerNavigationItem(
    val project: Project,
    val configuration: LanguageServerConfiguration<*>,
    private val symbolName: String,
    val kind: SymbolKind?,
    private val containerName: String?,
    private val location: Either<Location, WorkspaceSymbolLocation>,
    private val workspaceSymbol: WorkspaceSymbol?,
) : NavigationItem {
    /**
     * Both sides carry a uri. The left is a full Location; the right is an lsp4j
     * WorkspaceSymbolLocation, which holds only a uri and no range.
     */
    val targetUri: DocumentUri get() = configuration.uriFromServer(if (location.isLeft) location.left.uri else location.right.uri)

    override fun getName(): String = symbolName

    override fun getPresentation(): ItemPresentation = object : ItemPresentation {
        override fun getPresentableText(): String = symbolName
        override fun getLocationString(): String? = containerName
    }

    override fun navigate(requestFocus: Boolean) {
        // For a WorkspaceSymbolLocation, left is null, so the symbol has to be resolved, and
        // workspaceSymbol must then be non-null or the !! throws. A null range from the resolve
        // ends navigation without opening anything.
        val range = location.left?.range
            ?: runBlockingCancellable { ServerRangeResolver(this@LanguageServerNavigationItem, workspaceSymbol!!).resolve() }
            ?: return
        // A uri with no matching file, or a file with no document, also ends navigation quietly.
        val file = configuration.findFile(targetUri) ?: return
        val document = file.findDocument() ?: return
        // The range start is in the server's units, so the configured position encoding converts
        // it to the document offset that OpenFileDescriptor needs.
        OpenFileDescriptor(project, file, configuration.positionEncoding.positionToOffset(document, range.start)).navigate(requestFocus)
    }

    /**
     * Only a result whose location is a full Location gives a range. A right-hand location or a
     * null result yields null.
     */
    internal suspend fun doResolveServerLocation(symbol: WorkspaceSymbol): Range? =
        configuration.sendRequestAsync(ResolveSymbolLocation(symbol)::resolve)?.left?.range
}
