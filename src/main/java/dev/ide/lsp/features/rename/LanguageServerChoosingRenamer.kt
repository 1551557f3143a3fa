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
class LanguageServerChoosingRenamer internal constructor(
	private val dataContext: DataContext,
) : Renamer, TestableRenamer, DumbAware {
	override fun getPresentableText(): String = LanguageServerMessageBundle.i18n(decryptString(17965, -32196))

	override fun performRename() {
		ThreadingAssertions.assertEventDispatchThread()
		val project =
			CommonDataKeys.PROJECT.getData(dataContext) ?: return
		val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
		val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
		val document = editor.document
		val offset = editor.caretModel.offset
		FileDocumentManager.getInstance().saveAllDocuments()
		runWithModalProgressBlocking(
			project,
			LanguageServerMessageBundle.i18n(decryptString(17954, 9691))
		) {
			// linked editing ranges are preferred, the rename request is the fallback
			if (!renameWithLinkedEditingRanges(project, virtualFile, editor, document, offset)) {
				performInteractiveLanguageServerRename(project, virtualFile, editor, offset)
			}
		}
		FileDocumentManager.getInstance().saveAllDocuments()
	}

	override fun performRename(newName: String) {
		ThreadingAssertions.assertEventDispatchThread()
		assert(ApplicationManager.getApplication().isUnitTestMode) {
			decryptString(17964, -31860)
		}
		val project =
			CommonDataKeys.PROJECT.getData(dataContext) ?: return
		val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
		val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
		val document = editor.document
		val offset = editor.caretModel.offset
		val availableConfigurations = LanguageServerManager.getInstance(project)
			.findServerConfigurations { isRenameSupported(it, virtualFile) }
		if (availableConfigurations.isEmpty()) {
			return
		}
		FileDocumentManager.getInstance().saveAllDocuments()
		runWithModalProgressBlocking(
			project,
			LanguageServerMessageBundle.i18n(decryptString(17963, 16342))
		) {
			availableConfigurations.forEach { configuration ->
				val documentIdentifier = DocumentUris.asIdentifier(configuration.uriFromClient(virtualFile))
				val position = readAction { offset.offsetToDocumentPosition(configuration, document) }
				performLanguageServerRename(configuration, documentIdentifier, position, newName)
			}
		}
		FileDocumentManager.getInstance().saveAllDocuments()
	}

	private suspend fun performInteractiveLanguageServerRename(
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

	private suspend fun performInteractiveLanguageServerRename(
		project: Project,
		configuration: LanguageServerConfiguration<*>,
		editor: Editor,
		editorOffset: Int,
		virtualFile: VirtualFile
	): Boolean {
		val textDocumentIdentifier = DocumentUris.asIdentifier(configuration.uriFromClient(virtualFile))
		val pos = readAction { editorOffset.offsetToEditorPosition(configuration, editor) }
		var prepareRename: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? = null
		if (configuration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)) {
			prepareRename = configuration.sendRequestAsync {
				PrepareRenameRequest.run(textDocumentIdentifier, pos)
			}
			if (prepareRename == null) {
				return false
			}
		}
		val identifierText = readAction {
			prepareRename.getIdentifierText(editor, configuration, editorOffset)
		} ?: return false
		withContext(Dispatchers.EDT) {
			ShowLinkedEditingAction.run(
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

	private suspend fun performLanguageServerRename(
		configuration: LanguageServerConfiguration<*>,
		documentIdentifier: TextDocumentIdentifier,
		position: Position,
		newName: String
	): Boolean = try {
		val newEdit = configuration.sendRequestAsync { RenameRequest.run(documentIdentifier, position, newName) }
		if (newEdit != null) {
			writeCommandAction(configuration.project, RefactoringBundle.message(decryptString(17962, 20117))) {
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
				LanguageServerMessageBundle.i18n(decryptString(17952, 12045)),
				LanguageServerMessageBundle.i18n(decryptString(17961, -2707)),
				NotificationType.ERROR
			).notify(configuration.project)
		false
	} catch (e: ResponseErrorException) {
		val renameErrorMessage = if (e.responseError?.message != null) {
			LanguageServerMessageBundle.i18n(
				decryptString(17953, -8513),
				e.responseError.code,
				MarkupEscaping.escapeForHtml(e.responseError.message)
			)
		} else {
			LanguageServerMessageBundle.i18n(decryptString(17966, -4058))
		}
		configuration.descriptor.clientCustomization.windowUserInterfaceSupport
			.getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
			.createNotification(
				LanguageServerMessageBundle.i18n(decryptString(17967, -31870)),
				renameErrorMessage,
				NotificationType.ERROR
			).notify(configuration.project)
		false
	}

	private suspend fun renameWithLinkedEditingRanges(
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
				LinkedEditingRangeRequest.run(linkedEditingRangeParams)
			}
			if (linkedRanges != null && linkedRanges.ranges.isNotEmpty()) {
				val targetRange = readAction { linkedRanges.linkedRangesToTextRange(serverConfig, document) }
				val linkedIdentifier = targetRange.subSequence(document.charsSequence).toString()
				val target = LinkedEditingRangeTarget(
					linkedIdentifier,
					serverConfig.uriFromClient(virtualFile),
					fileOffset,
					serverConfig.id,
					linkedRanges,
				)
				withContext(Dispatchers.EDT) {
					PerformRenameAction.run(editor, target)
				}
				return true
			}
		}
		return false
	}

	companion object {
		private val STRING_CHUNK_MASK = intArrayOf(103, 16, 96, 50, 91, 29, 50)

		private val STRING_KEY_SHIFTS = intArrayOf(
			141, 40, 115, 243, 107, 113, 235, 143, 56, 82, 204, 211, 160, 182, 106, 104,
			176, 158, 159, 4, 92, 131, 247, 33, 85, 37, 175, 126, 57, 170, 24, 79,
			72, 154, 225, 84, 185, 207, 234, 67, 132, 145, 248, 144, 11, 71, 237, 124,
			233, 27, 222, 16, 30, 161, 103, 32, 223, 242, 105, 44, 19, 186, 68, 172,
			39, 58, 45, 241, 75, 13, 89, 203, 236, 1, 254, 215, 214, 162, 94, 15,
			95, 173, 26, 229, 201, 180, 86, 238, 31, 21, 163, 25, 196, 73, 7, 78,
			177, 139, 17, 123, 137, 240, 224, 96, 90, 179, 12, 29, 61, 167, 138, 87,
			91, 20, 122, 114, 255, 135, 83, 55, 202, 166, 128, 230, 251, 111, 149, 232,
			213, 219, 70, 74, 93, 69, 212, 49, 119, 102, 155, 244, 165, 171, 41, 98,
			193, 195, 181, 51, 253, 18, 208, 59, 157, 43, 198, 50, 108, 117, 228, 116,
			252, 218, 250, 205, 120, 189, 190, 54, 187, 194, 178, 100, 199, 3, 206, 34,
			14, 153, 174, 46, 183, 52, 150, 168, 221, 151, 169, 60, 156, 142, 192, 97,
			164, 0, 226, 9, 121, 220, 38, 77, 200, 99, 101, 140, 231, 130, 76, 127,
			217, 133, 65, 147, 63, 227, 23, 28, 191, 48, 81, 246, 42, 22, 6, 112,
			136, 109, 118, 134, 188, 62, 47, 8, 5, 216, 35, 249, 184, 64, 110, 245,
			125, 66, 209, 239, 210, 53, 152, 80, 146, 148, 36, 10, 197, 2, 129, 88
		)

		private val encodedStrings: Array<String?>

		private val decodedStrings = arrayOfNulls<String>(12)

		// The string table is stored as length-prefixed encoded chunks in two blobs.
		init {
			val strings = arrayOfNulls<String>(12)
			var count = 0
			var blob = ""
			var blobLength = blob.length
			var chunkLength = ')'.code
			var position = -1
			var key = 101
			var lastBlob = false
			while (true) {
				position++
				strings[count++] = decodeChunk(blob.substring(position, position + chunkLength), key)
				position += chunkLength
				if (position < blobLength) {
					chunkLength = blob[position].code
				} else if (lastBlob) {
					break
				} else {
					blob = ""
					blobLength = blob.length
					chunkLength = '2'.code
					position = -1
					key = 91
					lastBlob = true
				}
			}
			encodedStrings = strings
		}

		private fun decodeChunk(chunk: String, key: Int): String {
			val chars = chunk.toCharArray()
			for (i in chars.indices) {
				chars[i] = (chars[i].code xor (key xor STRING_CHUNK_MASK[i % 7])).toChar()
			}
			return String(chars).intern()
		}

		// Decodes an entry of the string table on first use and caches the result.
		private fun decryptString(id: Int, seed: Int): String {
			val slot = (id xor 0x462b) and 0xffff
			if (decodedStrings[slot] == null) {
				val chars = encodedStrings[slot]!!.toCharArray()
				val shift = STRING_KEY_SHIFTS[chars[0].code and 0xff]
				var evenKey = (seed and 0xff) - shift
				if (evenKey < 0) {
					evenKey += 256
				}
				var oddKey = ((seed and 0xffff) ushr 8) - shift
				if (oddKey < 0) {
					oddKey += 256
				}
				for (i in chars.indices) {
					if (i % 2 == 0) {
						chars[i] = (chars[i].code xor evenKey).toChar()
						evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
					} else {
						chars[i] = (chars[i].code xor oddKey).toChar()
						oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
					}
				}
				decodedStrings[slot] = String(chars).intern()
			}
			return decodedStrings[slot]!!
		}

		private fun isRenameSupported(configuration: LanguageServerConfiguration<*>, virtualFile: VirtualFile): Boolean =
			configuration.isSupported(
				virtualFile,
				ServerFeatures.TextDocument.rename,
				ClientFeatures.TextDocument.rename
			)

		private fun isRenameSupportedByServer(configuration: LanguageServerConfiguration<*>, virtualFile: VirtualFile): Boolean =
			configuration.isSupported(
				virtualFile,
				ServerFeatures.TextDocument.rename,
				ClientFeatures.TextDocument.rename
			)

		private fun isLinkedEditingRangeSupported(configuration: LanguageServerConfiguration<*>, virtualFile: VirtualFile): Boolean =
			configuration.isSupported(
				virtualFile,
				ServerFeatures.TextDocument.linkedEditingRange,
				ClientFeatures.TextDocument.linkedEditingRanges
			)

		private fun Int.offsetToEditorPosition(
			configuration: LanguageServerConfiguration<*>,
			editor: Editor
		) = configuration.positionEncoding.offsetToPosition(editor.document, this)

		private fun Int.offsetToDocumentPosition(
			configuration: LanguageServerConfiguration<*>,
			document: Document
		) = configuration.positionEncoding.offsetToPosition(document, this)

		private fun LinkedEditingRanges.linkedRangesToTextRange(
			configuration: LanguageServerConfiguration<*>,
			document: Document
		): TextRange = configuration.positionEncoding.rangeToTextRange(document, ranges.first())

		private fun WorkspaceEdit.applyWorkspaceEdit(
			configuration: LanguageServerConfiguration<*>
		) {
			WorkspaceEditApplier.apply(configuration, this)
		}

		private fun Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?.getIdentifierText(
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
			return textRange?.subSequence(editor.document.charsSequence)?.toString()
		}
	}
}
