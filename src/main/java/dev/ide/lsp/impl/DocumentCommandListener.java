/*
 * Reacts to each finished command by finding the file behind the command's document and asking
 * DocumentSynchronizer to synchronize it. commandFinished logs at debug level, runs
 * getDocumentFile as a non-blocking read action on the application executor service, and then
 * passes the result to refreshDocument on the UI thread. refreshDocument does nothing when the
 * command had no document or the document has no file.
 */
package dev.ide.lsp.impl;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.CommandEvent;
import com.intellij.openapi.command.CommandListener;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * After each finished command, looks up the file of the command's document in a non-blocking read action
 * and synchronizes it on the UI thread.
 *
 * @see DocumentSynchronizer#synchronize(Project, VirtualFile)
 */
public final class DocumentCommandListener implements CommandListener {

  private static final String debugMessage =
      "".intern();

  final Project project;

  /**
   * Package-private; CommandListenerStartupActivity creates one per project.
   */
  DocumentCommandListener(Project project) {
    this.project = project;
  }

  @Override
  public void commandFinished(@NotNull CommandEvent event) {
    LoggerHolder.getLogger().debug(debugMessage);
    // The file lookup reads platform state, so it runs inside a read action; being non-blocking,
    // it can be cancelled and restarted by a pending write action instead of holding up the UI.
    ReadAction.nonBlocking(() -> getDocumentFile(event))
        .finishOnUiThread(ModalityState.defaultModalityState(), file -> refreshDocument(project, file))
        .submit(AppExecutorUtil.getAppExecutorService());
  }

  private static @Nullable VirtualFile getDocumentFile(@NotNull CommandEvent event) {
    Document document = event.getDocument();
    // A command without a document yields null, and so does a document that FileDocumentManager
    // cannot map to a file.
    return document != null ? FileDocumentManager.getInstance().getFile(document) : null;
  }

  private static @NotNull Unit refreshDocument(@NotNull Project project, @Nullable VirtualFile file) {
    if (file != null) {
      DocumentSynchronizer.synchronize(project, file);
    }
    return Unit.INSTANCE;
  }

}
