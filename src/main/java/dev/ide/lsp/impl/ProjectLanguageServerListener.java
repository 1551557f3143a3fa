/*
 * Listens for language server lifecycle events of one project. On every start, restart or
 * termination it asks EditorRefreshHandler to refresh the project's editors, passing null for both
 * the configuration and the document, so the request names no single server or file.
 */
package dev.ide.lsp.impl;

import com.intellij.openapi.project.Project;

import dev.j_a.ide.lsp.api.LanguageServerConfiguration;
import dev.j_a.ide.lsp.api.LanguageServerManagerListener;
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;

import org.jetbrains.annotations.NotNull;

public final class ProjectLanguageServerListener implements LanguageServerManagerListener {

  private final Project project;

  public ProjectLanguageServerListener(Project project) {
    this.project = project;
  }

  @Override
  public void serverStarted(@NotNull LanguageServerConfiguration<?> config) {
    refreshDocuments();
  }

  @Override
  public void serverRestarted(@NotNull LanguageServerConfiguration<?> config) {
    refreshDocuments();
  }

  @Override
  public void serverTerminated(@NotNull LanguageServerDescriptor<?> descriptor, @NotNull String id) {
    refreshDocuments();
  }

  private void refreshDocuments() {
    EditorRefreshHandler.INSTANCE.refresh(project, null, null);
  }

}
