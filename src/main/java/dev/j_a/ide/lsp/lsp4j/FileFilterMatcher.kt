package dev.j_a.ide.lsp.lsp4j

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileOperationPatternKind
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * EXPENSIVE_MATCH_NEEDED means the glob matched, but every matching filter also asks for a file or
 * a folder, so the file must be looked at.
 */
enum class FileFilterResult { MATCH, EXPENSIVE_MATCH_NEEDED, NO_MATCH }

/** Matches paths against the file operation filters and watcher globs of a server. */
object FileFilterMatcher {
    /**
     * Whether a filter of [options] for [scheme] matches [path] by its glob; when the filter also asks for a file or a
     * folder, the file itself must be looked at with [matchFile].
     */
    fun match(options: FileOperationOptions, scheme: String, path: String): FileFilterResult {
        // A filter without a scheme applies to every scheme.
        val filters = options.filters.filter { (it.scheme == null || it.scheme == scheme) && matches(it.pattern.glob, path, it.pattern.options?.ignoreCase == true) }
        return when {
            filters.isEmpty() -> FileFilterResult.NO_MATCH
            // One matching filter that is glob-only is enough, and then the file need not be
            // touched.
            filters.any { it.pattern.matches == null } -> FileFilterResult.MATCH
            else -> FileFilterResult.EXPENSIVE_MATCH_NEEDED
        }
    }

    /**
     * Unlike [match], this does not check the scheme.
     */
    fun matchFile(options: FileOperationOptions, file: VirtualFile): Boolean = options.filters.any {
        matches(it.pattern.glob, file.path, it.pattern.options?.ignoreCase == true) &&
            (it.pattern.matches == null || (it.pattern.matches == FileOperationPatternKind.Folder) == file.isDirectory)
    }

    /** Whether the LSP glob [glob] matches [path]; a glob that starts with `**` also matches a path without folders. */
    fun matches(glob: String, path: String, ignoreCase: Boolean = false): Boolean {
        // With ignoreCase, both the glob and the path are lowercased.
        val (pattern, target) = if (ignoreCase) glob.lowercase() to path.lowercase() else glob to path
        val fileSystem = FileSystems.getDefault()
        return fileSystem.getPathMatcher("glob:$pattern").matches(Path.of(target)) ||
            pattern.startsWith("**/") && fileSystem.getPathMatcher("glob:" + pattern.removePrefix("**/")).matches(Path.of(target))
    }
}
