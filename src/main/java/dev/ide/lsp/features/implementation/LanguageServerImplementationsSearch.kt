/*
 * Feeds language-server implementation results into the IDE's definitions search. The query entry
 * resolves the source element's file under a read action, picks the server configurations that
 * support implementation for that file, and runs ImplementationSearchTask inside a cancellable
 * blocking coroutine. Server results in either Location or LocationLink form are mapped back
 * through processLocations, which turns each URI and range into a PSI element within the search
 * scope and hands it to the consumer. A false return from the consumer stops processing of the
 * remaining locations in that list.
 */
package dev.ide.lsp.features.implementation

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.intellij.util.Processor
import com.intellij.util.QueryExecutor
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.positionEncoding.offsetToPosition
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.psi.LanguageServerPSI
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Collects LSP `textDocument/implementation` results. Executes on a background thread.
 *
 * Uses [QueryExecutor] to make these results available to definitions searches.
 */
class LanguageServerImplementationsSearch : QueryExecutor<PsiElement, DefinitionsScopedSearch.SearchParameters> {
	/**
	 * Find implementations.
	 *
	 * @param queryParameters Contains - Element to find implementations of
	 * @param consumer The consumer that activates when an implementation is found
	 *
	 * @return Should we check other search requests
	 */
	override fun execute(
		queryParameters: DefinitionsScopedSearch.SearchParameters,
		consumer: Processor<in PsiElement>,
	): Boolean = processImplementations(queryParameters.project, queryParameters.element, queryParameters.scope, consumer)

	/**
	 * Returns true when the file is unusable or no server qualifies, so other executors still run;
	 * otherwise the task's result decides whether the search continues.
	 */
	fun processImplementations(
		project: Project,
		sourceElement: PsiElement,
		searchScope: SearchScope,
		consumer: Processor<in PsiElement>,
	): Boolean {
		// Must run off the UI thread because runBlockingCancellable below blocks the caller while
		// servers respond.
		ThreadingAssertions.assertBackgroundThread()

		// Reading containingFile needs read access, so it runs in a non-blocking read action
		// executed synchronously on this background thread.
		val sourceFile = ReadAction.nonBlocking<PsiFile?> { sourceElement.containingFile }.executeSynchronously()
		// Invalid files and files LanguageServerPSI reports as single-element files are skipped
		// with true, leaving the search to other executors.
		if (sourceFile == null || !sourceFile.isValid || LanguageServerPSI.isSingleElementFile(sourceFile)) return true
		val virtualFile = sourceFile.virtualFile ?: return true

		val configurations = LanguageServerManager.getInstance(project)
			.findServerConfigurations { supportsImplementation(virtualFile, it) }
		if (configurations.isEmpty()) return true

		return runBlockingCancellable {
			ImplementationSearchTask(configurations, virtualFile, project, sourceFile, sourceElement, consumer, searchScope, this@LanguageServerImplementationsSearch)
				.run(this)
		}
	}

	/**
	 * Non-private entry that applies the private extension with the given configuration as
	 * receiver and returns the processor's verdict.
	 */
	internal fun processLocations(
		configuration: LanguageServerConfiguration<*>,
		scope: SearchScope,
		either: Either<List<Location>, List<LocationLink>>,
		processor: Processor<in PsiElement>,
	): Boolean = configuration.processLocations(scope, either, processor)

	/**
	 * If neither side of the Either is set, true keeps the search going.
	 */
	private fun LanguageServerConfiguration<*>.processLocations(
		scope: SearchScope,
		either: Either<List<Location>, List<LocationLink>>,
		processor: Processor<in PsiElement>,
	): Boolean =
		when {
			either.isLeft -> processLocationList(scope, either.left, processor)
			either.isRight -> processLocationLinks(scope, either.right, processor)
			else -> true
		}

	/**
	 * all short-circuits: with three locations and a processor that returns false on the second,
	 * the third is never resolved.
	 */
	private fun LanguageServerConfiguration<*>.processLocationList(scope: SearchScope, list: List<Location>, processor: Processor<in PsiElement>): Boolean =
		list.all { location ->
			processLocation(scope, location.uri, location.range, processor)
		}

	/**
	 * Uses targetSelectionRange, the span selected when following the link, instead of the wider
	 * targetRange.
	 */
	private fun LanguageServerConfiguration<*>.processLocationLinks(scope: SearchScope, list: List<LocationLink>, processor: Processor<in PsiElement>): Boolean =
		list.all { locationLink ->
			processLocation(scope, locationLink.targetUri, locationLink.targetSelectionRange, processor)
		}

	private fun LanguageServerConfiguration<*>.processLocation(
		scope: SearchScope,
		uri: String,
		range: Range,
		processor: Processor<in PsiElement>,
	): Boolean {
		// The server URI is converted before lookup; unknown files or files outside the scope are
		// skipped with true.
		val virtualFile = this.findFile(uriFromServer(uri))
		if (virtualFile != null && scope.contains(virtualFile)) {
			val file = virtualFile.findPsiFile(this.project) ?: return true
			// Converts the server range to document offsets using the configuration's position
			// encoding.
			val textRange = rangeToTextRange(this.positionEncoding, file.fileDocument, range)
			val languageSyntaxSupport = this.descriptor.clientCustomization.languageSyntaxSupport
			// prefer the name identifier, fall back to the element at the range start
			val result = languageSyntaxSupport.findNameIdentifierElement(file, textRange, true)
				?: languageSyntaxSupport.findElementAt(file, textRange.startOffset)
			// A location with no matching element is skipped, but the search continues.
			return result == null || processor.process(result)
		}
		return true
	}

	/**
	 * The check is made per file against both the server and the client implementation features.
	 */
	private fun supportsImplementation(file: VirtualFile, configuration: LanguageServerConfiguration<*>): Boolean =
		configuration.isSupported(file, ServerFeatures.TextDocument.implementation, ClientFeatures.TextDocument.implementation)
}
