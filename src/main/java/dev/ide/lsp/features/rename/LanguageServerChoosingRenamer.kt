/*
 * Renames the symbol at the caret by delegating to language servers. It supports an interactive
 * IDE rename and a test-only rename with a given name. The interactive path first asks every
 * server that supports linked editing ranges and starts in-place linked editing for the first
 * non-empty answer. Otherwise it asks each rename-capable server to prepare a rename and opens the
 * rename dialog for the first server that yields identifier text. Every request runs inside a
 * modal progress, and all documents are saved before and after it. Edits from a rename response
 * are applied by `performLanguageServerRename`, which reports read-only and server errors as
 * notifications.
 */
package dev.ide.lsp.features.rename

import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import kotlin.coroutines.cancellation.CancellationException

@Suppress(
	"UnstableApiUsage",
	"DEPRECATION",
	"OVERRIDE_DEPRECATION",
	"HardCodedStringLiteral"
)
/**
 * Project, editor and file are read from `dataContext` on every call rather than cached, so each
 * rename uses whatever the context holds at that moment.
 */
class LanguageServerChoosingRenamer internal constructor(
	private val dataContext: DataContext,
) : Renamer, TestableRenamer, DumbAware {
	override fun getPresentableText(): String = LanguageServerMessageBundle.i18n("lsp.rename.renamer.text")

	/**
	 * Must run on the EDT. It returns silently if the project, editor or file is missing, and it
	 * captures the caret offset before the progress starts.
	 */
	override fun performRename() {
		ThreadingAssertions.assertEventDispatchThread()
		val project =
			CommonDataKeys.PROJECT.getData(dataContext) ?: return
		val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
		val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
		val document = editor.document
		val offset = editor.caretModel.offset
		// Flushes pending editor changes to disk before any server request is sent.
		FileDocumentManager.getInstance().saveAllDocuments()
		// Blocks the EDT behind a modal progress while the suspend body runs; the body switches to
		// `Dispatchers.EDT` for UI work.
		runWithModalProgressBlocking(
			project,
			LanguageServerMessageBundle.i18n("lsp.rename.progress.title")
		) {
			// linked editing ranges are preferred, the rename request is the fallback
			if (!renameWithLinkedEditingRanges(project, virtualFile, editor, document, offset)) {
				// Reached only when no linked-editing server returned non-empty ranges.
				performInteractiveLanguageServerRename(project, virtualFile, editor, offset)
			}
		}
		// Saves again so that documents changed during the rename are written out.
		FileDocumentManager.getInstance().saveAllDocuments()
	}

	/**
	 * Non-interactive variant for tests; the check only fires when JVM assertions are enabled.
	 */
	override fun performRename(newName: String) {
		ThreadingAssertions.assertEventDispatchThread()
		assert(ApplicationManager.getApplication().isUnitTestMode) {
			"performRename(newName) is only supported in unit test mode"
		}
		val project =
			CommonDataKeys.PROJECT.getData(dataContext) ?: return
		val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
		val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
		val document = editor.document
		val offset = editor.caretModel.offset
		// With no capable server, it returns before saving or showing progress.
		val availableConfigurations = LanguageServerManager.getInstance(project)
			.findServerConfigurations { isRenameSupported(it, virtualFile) }
		if (availableConfigurations.isEmpty()) {
			return
		}
		FileDocumentManager.getInstance().saveAllDocuments()
		runWithModalProgressBlocking(
			project,
			LanguageServerMessageBundle.i18n("lsp.rename.progress.title.with.given.name")
		) {
			renameAcrossServers(availableConfigurations, virtualFile, newName, document, offset)
		}
		FileDocumentManager.getInstance().saveAllDocuments()
	}

	/**
	 * Tries servers in the order returned and stops at the first one that shows a dialog. A
	 * `ResponseErrorException` from any server ends the loop, so later servers are skipped, and
	 * that exception is rethrown inside an EDT context. With no handler and no error, it ends
	 * quietly.
	 */
	internal suspend fun performInteractiveLanguageServerRename(
		project: Project,
		virtualFile: VirtualFile,
		editor: Editor,
		editorOffset: Int
	) {
		val availableConfigurations = LanguageServerManager.getInstance(project)
			.findServerConfigurations { isRenameSupportedByServer(it, virtualFile) }
		var inhibitorException: ResponseErrorException? = null
		try {
			for (configuration in availableConfigurations) {
				if (performInteractiveLanguageServerRename(project, configuration, editor, editorOffset, virtualFile)) {
					return
				}
			}
		} catch (e: ResponseErrorException) {
			inhibitorException = e
		}
		withContext(Dispatchers.EDT) {
			inhibitorException?.let {
				throw it
			}
		}
	}

	/**
	 * Returns false when the server answers `prepareRename` with null or when no identifier text
	 * can be resolved, so the caller moves on to the next server. It returns true once the dialog
	 * has been started.
	 */
	private suspend fun performInteractiveLanguageServerRename(
		project: Project,
		configuration: LanguageServerConfiguration<*>,
		editor: Editor,
		editorOffset: Int,
		virtualFile: VirtualFile
	): Boolean {
		val textDocumentIdentifier = DocumentUris.asIdentifier(configuration.uriFromClient(virtualFile))
		// Converts the caret offset into a position using this server's position encoding, inside
		// a read action.
		val pos = readAction { editorOffset.offsetToEditorPosition(configuration, editor) }
		var prepareRename: Either3<Range, PrepareRenameResult?, PrepareRenameDefaultBehavior?>? = null
		// `prepareRename` is sent only when the server advertises it. Otherwise it stays null, and
		// identifier lookup falls back to the client's syntax support.
		if (configuration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)) {
			prepareRename = configuration.sendRequestAsync {
				PrepareRenameLambda(textDocumentIdentifier, pos)(it)
			}
			if (prepareRename == null) {
				return false
			}
		}
		val identifierText = readAction {
			prepareRename.getIdentifierText(editor, configuration, editorOffset)
		} ?: return false
		// Shows the dialog on the EDT and passes this renamer along with the resolved position and
		// identifier.
		withContext(Dispatchers.EDT) {
			ShowRenameDialogAction.run(
				project,
				configuration,
				identifierText,
				textDocumentIdentifier,
				pos,
				this@LanguageServerChoosingRenamer
			)
		}
		return true
	}

	/**
	 * Sends the rename request and applies any returned workspace edit inside one write command
	 * titled with the standard rename title. A null edit changes nothing but still counts as
	 * success. On a read-only or server error it posts a notification and returns false.
	 */
	internal suspend fun performLanguageServerRename(
		configuration: LanguageServerConfiguration<*>,
		documentIdentifier: TextDocumentIdentifier,
		position: Position,
		newName: String
	): Boolean = try {
		val newEdit = configuration.sendRequestAsync { RenameRequestLambda(documentIdentifier, position, newName)(it) }
		if (newEdit != null) {
			writeCommandAction(configuration.project, RefactoringBundle.message("rename.title")) {
				newEdit.applyWorkspaceEdit(configuration)
			}
		}
		true
	} catch (e: CancellationException) {
		throw e
	} catch (e: ReadOnlyModificationException) {
		configuration.descriptor.clientCustomization.windowUserInterfaceSupport
			.getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
			.createNotification(
				LanguageServerMessageBundle.i18n("lsp.rename.readOnly.title"),
				LanguageServerMessageBundle.i18n("lsp.rename.readOnly.text"),
				NotificationType.ERROR
			).notify(configuration.project)
		false
	} catch (e: ResponseErrorException) {
		// The server message is HTML-escaped because it is placed in notification markup, and the
		// error code is included. Without a message, a generic text without the code is used.
		val renameErrorMessage = if (e.responseError?.message != null) {
			LanguageServerMessageBundle.i18n(
				"lsp.rename.error.text",
				e.responseError.code,
				MarkupEscaping.escapeForHtml(e.responseError.message)
			)
		} else {
			LanguageServerMessageBundle.i18n("lsp.rename.error.noMessage")
		}
		configuration.descriptor.clientCustomization.windowUserInterfaceSupport
			.getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
			.createNotification(
				LanguageServerMessageBundle.i18n("lsp.rename.error.title"),
				renameErrorMessage,
				NotificationType.ERROR
			).notify(configuration.project)
		false
	}

	/**
	 * Asks each server that supports linked editing in turn. A null or empty answer moves on to
	 * the next server. The first non-empty answer starts linked-editing rename on the EDT and
	 * returns true. If no server answers, it returns false.
	 */
	internal suspend fun renameWithLinkedEditingRanges(
		project: Project,
		virtualFile: VirtualFile,
		editor: Editor,
		document: Document,
		fileOffset: Int
	): Boolean {
		val availableConfigurations = LanguageServerManager.getInstance(project)
			.findServerConfigurations { isLinkedEditingRangeSupported(it, virtualFile) }
		for (serverConfig in availableConfigurations) {
			val pos = readAction { fileOffset.offsetToDocumentPosition(serverConfig, document) }
			val linkedEditingRangeParams = LinkedEditingRangeParams().also { param ->
				param.textDocument = DocumentUris.asIdentifier(serverConfig.uriFromClient(virtualFile))
				param.position = pos
			}
			val linkedRanges = serverConfig.sendRequestAsync {
				requestLinkedEditingRanges(linkedEditingRangeParams)(it)
			}
			if (linkedRanges != null && linkedRanges.ranges.isNotEmpty()) {
				// Only the first range determines the identifier text, while the full set of
				// ranges is handed to the target.
				val targetRange = readAction { linkedRanges.linkedRangesToTextRange(serverConfig, document) }
				// For example, with document text "val foo = 1" and a first range covering offsets
				// 4 to 7, the identifier is "foo".
				val linkedIdentifier = targetRange.subSequence(document.charsSequence).toString()
				val target = LinkedEditingRangeTarget(
					linkedIdentifier,
					serverConfig.uriFromClient(virtualFile),
					fileOffset,
					serverConfig.id,
					linkedRanges,
				)
				withContext(Dispatchers.EDT) {
					LinkedEditingRenameAction.run(editor, target)
				}
				return true
			}
		}
		return false
	}

	companion object {
		/**
		 * Requires both server and client rename capability for the file; used by the given-name
		 * path.
		 */
		private fun isRenameSupported(configuration: LanguageServerConfiguration<*>, virtualFile: VirtualFile): Boolean =
			configuration.isSupported(
				virtualFile,
				ServerFeatures.TextDocument.rename,
				ClientFeatures.TextDocument.rename
			)

		/**
		 * Same capability pair, used to pick servers for the interactive dialog path.
		 */
		private fun isRenameSupportedByServer(configuration: LanguageServerConfiguration<*>, virtualFile: VirtualFile): Boolean =
			configuration.isSupported(
				virtualFile,
				ServerFeatures.TextDocument.rename,
				ClientFeatures.TextDocument.rename
			)

		/**
		 * Requires linked-editing support from both the server and the client.
		 */
		private fun isLinkedEditingRangeSupported(configuration: LanguageServerConfiguration<*>, virtualFile: VirtualFile): Boolean =
			configuration.isSupported(
				virtualFile,
				ServerFeatures.TextDocument.linkedEditingRange,
				ClientFeatures.TextDocument.linkedEditingRanges
			)

		/**
		 * Uses the server's encoding so that positions match how that server counts characters.
		 */
		private fun Int.offsetToEditorPosition(
			configuration: LanguageServerConfiguration<*>,
			editor: Editor
		) = configuration.positionEncoding.offsetToPosition(editor.document, this)

		private fun Int.offsetToDocumentPosition(
			configuration: LanguageServerConfiguration<*>,
			document: Document
		) = configuration.positionEncoding.offsetToPosition(document, this)

		/**
		 * Converts only the first linked range; the caller has already checked that the list is
		 * not empty.
		 */
		private fun LinkedEditingRanges.linkedRangesToTextRange(
			configuration: LanguageServerConfiguration<*>,
			document: Document
		): TextRange = configuration.positionEncoding.rangeToTextRange(document, ranges.first())

		private fun WorkspaceEdit.applyWorkspaceEdit(
			configuration: LanguageServerConfiguration<*>
		) {
			WorkspaceEditApplier.apply(configuration, this)
		}

		/**
		 * Maps the `prepareRename` outcome to identifier text. Null, meaning no request was sent,
		 * uses syntax-based lookup at the offset. A plain `Range` or a `PrepareRenameResult` range
		 * is converted directly, and any placeholder is ignored. Default behavior true uses syntax
		 * lookup, and false yields null.
		 */
		private fun Either3<Range, PrepareRenameResult?, PrepareRenameDefaultBehavior?>?.getIdentifierText(
			editor: Editor,
			configuration: LanguageServerConfiguration<*>,
			offset: Int
		): String? {
			val textRange: TextRange? = when {
				this == null -> configuration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(editor.document, offset, null)
				isFirst -> configuration.positionEncoding.rangeToTextRange(editor.document, first)
				isSecond -> configuration.positionEncoding.rangeToTextRange(editor.document, (second as PrepareRenameResult).range)
				isThird -> {
					if ((third as PrepareRenameDefaultBehavior).isDefaultBehavior) {
						configuration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(editor.document, offset, null)
					} else {
						null
					}
				}
				else -> null
			}
			// A null range gives null text, which makes the caller skip this server.
			return textRange?.subSequence(editor.document.charsSequence)?.toString()
		}
	}
}
