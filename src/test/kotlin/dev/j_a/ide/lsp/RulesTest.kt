/*
 * Checks small rules of the client in isolation. It covers how document offsets become protocol
 * positions under each position encoding, how document uris are translated through a descriptor's
 * mapping, and how file operation filters match scheme, glob and case. It also covers how a
 * capability store answers from the initialize result and from dynamic registrations. Most tests
 * build real library objects directly; the uri and capability tests take their project and support
 * from a Fixture and close it through use. TestDescriptorBase at the end fixes the descriptor
 * members, so a test overrides only the one it varies.
 */
package dev.j_a.ide.lsp

import com.google.gson.Gson
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.DocumentUriProviderImpl
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.MappedDocumentUri
import dev.j_a.ide.lsp.api.uri.UnmappedDocumentUri
import dev.j_a.ide.lsp.lsp4j.FileFilterMatcher
import dev.j_a.ide.lsp.lsp4j.FileFilterResult
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RulesTest {
    @Test
    fun `positions count bytes, chars or code points and clamp to the document`() {
        val document = DocumentImpl("aé😀b\nx")
        // end is 4, the UTF-16 offset just after the emoji.
        val end = "aé😀".length
        // Worked: the same offset counts 1 + 2 + 4 = 7 bytes in UTF-8, 4 chars in UTF-16 and 3
        // code points in UTF-32.
        assertEquals(Position(0, 1 + 2 + 4), PositionEncoding.UTF8.offsetToPosition(document, end))
        assertEquals(Position(0, 1 + 1 + 2), PositionEncoding.UTF16.offsetToPosition(document, end))
        assertEquals(Position(0, 3), PositionEncoding.UTF32.offsetToPosition(document, end))
        assertEquals(end, PositionEncoding.UTF8.positionToOffset(document, 0, 7))
        // Byte column 5 falls inside the emoji's bytes 3 to 6, so the result is offset 2, where
        // the emoji starts.
        assertEquals(2, PositionEncoding.UTF8.positionToOffset(document, 0, 5), "inside a code point it stops before it")
        // A column past the line end clamps to the line end offset, 5; a line past the last one
        // clamps to the text length, 7.
        assertEquals(document.getLineEndOffset(0), PositionEncoding.UTF16.positionToOffset(document, 0, 99))
        assertEquals(document.textLength, PositionEncoding.UTF16.positionToOffset(document, 5, 0))
        assertEquals(Position(1, 1), PositionEncoding.UTF16.offsetToPosition(document, 100))
    }

    @Test
    fun `uris are mapped between the server and the IDE only where the descriptor maps them`() = Fixture().use { f ->
        val descriptor = object : TestDescriptorBase(f.project, f.support) {
            override val uriMappingSupport = WorkMapping(f.dir)
        }
        val provider = DocumentUriProviderImpl(descriptor)
        assertEquals(MappedDocumentUri("file:///work/a.txt", "file://${f.dir}/a.txt"), provider.uriFromClient(f.file))
        assertEquals(MappedDocumentUri("file:///work/b.txt", "file://${f.dir}/b.txt"), provider.uriFromServer("file:///work/b.txt"))
        // A path outside the mapped directory keeps its own uri and comes back unmapped.
        assertEquals(UnmappedDocumentUri("file:///elsewhere/c.txt"), provider.uriFromClientPath("/elsewhere/c.txt"))
    }

    @Test
    fun `file operation filters match by scheme and glob, and ask for the file when they name a kind`() {
        fun options(matches: String? = null, ignoreCase: Boolean? = null) = FileOperationOptions(listOf(
            FileOperationFilter(FileOperationPattern("**/*.ts").apply { this.matches = matches; options = ignoreCase?.let { FileOperationPatternOptions(it) } }, "file")
        ))
        assertEquals(FileFilterResult.MATCH, FileFilterMatcher.match(options(), "file", "/p/src/a.ts"))
        // The scheme must agree as well as the glob.
        assertEquals(FileFilterResult.NO_MATCH, FileFilterMatcher.match(options(), "untitled", "/p/src/a.ts"))
        // Without the ignoreCase option the glob compares case-sensitively.
        assertEquals(FileFilterResult.NO_MATCH, FileFilterMatcher.match(options(), "file", "/p/src/A.TS"))
        assertEquals(FileFilterResult.MATCH, FileFilterMatcher.match(options(ignoreCase = true), "file", "/p/src/A.TS"))
        // When the pattern names a kind, the result asks for the file itself to be checked instead
        // of deciding from the path.
        assertEquals(FileFilterResult.EXPENSIVE_MATCH_NEEDED, FileFilterMatcher.match(options(FileOperationPatternKind.File), "file", "/p/a.ts"))
        // Brace alternatives in a glob match any of the listed extensions.
        assertEquals(true, FileFilterMatcher.matches("**/*.{c,h}", "x.h"))
    }

    @Test
    fun `capabilities come from initialize or from registrations whose selector takes the file`() = Fixture().use { f ->
        val store = ServerCapabilitiesStoreImpl(MessageJsonHandler(emptyMap()).gson, DocumentUriProviderImpl(TestDescriptor(f.project, f.support)))
        // A plain true renameProvider enables rename but not prepareRename, for which find returns
        // null.
        store.capabilities = ServerCapabilities().apply { renameProvider = org.eclipse.lsp4j.jsonrpc.messages.Either.forLeft(true) }
        assertNotNull(store.find(f.file, ServerFeatures.TextDocument.rename))
        assertNull(store.find(f.file, ServerFeatures.TextDocument.prepareRename))
        // This selector admits only "*.md" paths with the file scheme, so it does not cover the
        // test's text file.
        val options = TypeDefinitionRegistrationOptions().apply { documentSelector = listOf(DocumentFilter(null, "file", "**/*.md")) }
        store.register(Registration("1", "textDocument/typeDefinition", Gson().toJsonTree(options)))
        assertNull(store.find(f.file, ServerFeatures.TextDocument.typeDefinition))
        // With no file given, the selector is not applied and the registration is found.
        assertNotNull(store.find(null, ServerFeatures.TextDocument.typeDefinition))
        // A registration without a selector covers every file.
        store.register(Registration("2", "textDocument/typeDefinition", Gson().toJsonTree(TypeDefinitionRegistrationOptions())))
        assertNotNull(store.find(f.file, ServerFeatures.TextDocument.typeDefinition))
        store.unregister(Unregistration("2", "textDocument/typeDefinition"))
        // Once id 2 is removed, only the Markdown-only registration remains, so the file has no
        // typeDefinition again.
        assertNull(store.find(f.file, ServerFeatures.TextDocument.typeDefinition))
    }
}

/**
 * Fixed descriptor members for tests; subclasses override what they vary, such as
 * uriMappingSupport.
 */
abstract class TestDescriptorBase(project: Project, support: TestSupport) :
    dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor<org.eclipse.lsp4j.services.LanguageServer>(project, support) {
    override val name = "mapped"
    override fun isSupported(file: VirtualFile) = true
    override fun createCommandLine() = listOf("none")
}
