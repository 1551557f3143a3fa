/*
 * Keeps track of which workspace folders each language server has been told about, and sends the
 * server any changes. The last set sent is stored on the server configuration; if none is stored
 * yet, the folders from its initialize parameters are used. An update first takes that set, then,
 * in the server's coroutine scope, works out the current folders and compares the two. The server
 * is notified only when the sets differ, and listeners on the project message bus are notified
 * after that.
 */
package dev.ide.lsp.features.workspaceFolders

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.features.workspaceFolder.WorkspaceFolderListener
import dev.j_a.ide.lsp.api.features.workspaceFolder.WorkspaceFolderService
import dev.ide.lsp.impl.WorkspaceFolderFactory
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.WorkspaceFoldersChangeEvent

class DefaultWorkspaceFolderService(val project: Project) : WorkspaceFolderService {

	companion object {
		// Workspace folders last reported to the server, stored on its configuration.
		private val workspaceFoldersKey: Key<Set<WorkspaceFolder>> = Key.create("")
	}

	override fun getWorkspaceFolders(
		serverConfiguration: LanguageServerConfiguration<*>,
	): Set<WorkspaceFolder> =
		workspaceFoldersKey.get(serverConfiguration) ?: serverConfiguration.initializeParameters.workspaceFolders.toSet()

	override fun updateServerWorkspaceFoldersAsync(id: LanguageServerConfigurationId) {
		val serverConfiguration = id.find(project) ?: return
		// Taken before launching, so the comparison uses the folders as they were when the call
		// was made.
		val workspaceFolders = getWorkspaceFolders(serverConfiguration).toSet()
		serverConfiguration.server.serverScope.launch {
			val newWorkspaceFolders = serverConfiguration.descriptor.workspaceFolders
				.findWorkspaceFolders(project)
				.let {
					readAction {
						resolveWorkspaceFolders(it, serverConfiguration)
					}
				}

			// For example, old {A,B} and new {B,C} give added {C} and removed {A}.
			val addedWorkspaceFolders = newWorkspaceFolders - workspaceFolders
			val removedWorkspaceFolders = workspaceFolders - newWorkspaceFolders

			// When nothing changed, nothing is stored, sent or published.
			if (addedWorkspaceFolders.isEmpty() && removedWorkspaceFolders.isEmpty())
				return@launch

			try {
				// Stored before sending, so later updates compare against this set even if the
				// request fails.
				workspaceFoldersKey.set(serverConfiguration, newWorkspaceFolders.toSet())
				serverConfiguration.sendRequest { languageServer ->
					languageServer.workspaceService.didChangeWorkspaceFolders(
						DidChangeWorkspaceFoldersParams(
							WorkspaceFoldersChangeEvent(
								addedWorkspaceFolders.toList(),
								removedWorkspaceFolders.toList(),
							),
						),
					)
				}
			} finally {
				// Placed in finally, so listeners are notified even when sending throws.
				project.messageBus.syncPublisher(WorkspaceFolderListener.TOPIC).afterWorkspaceFoldersChanged(newWorkspaceFolders)
			}
		}
	}

	/**
	 * Files for which the factory returns null are dropped, and duplicate folders collapse into
	 * one entry in the set.
	 */
	private fun resolveWorkspaceFolders(
		files: Collection<VirtualFile>,
		serverConfiguration: LanguageServerConfiguration<*>?,
	): Set<WorkspaceFolder> = files.mapNotNullTo(mutableSetOf()) { file ->
		WorkspaceFolderFactory.createWorkspaceFolder(file, serverConfiguration)
	}
}
