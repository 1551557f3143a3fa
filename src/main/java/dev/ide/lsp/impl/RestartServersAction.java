/*
 * Restarts every language server configured for the current project. update enables the action
 * only when there is a project and the manager reports at least one server configuration;
 * actionPerformed then calls ensureServerRestart on each configuration in turn.
 */
package dev.ide.lsp.impl;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;

import dev.j_a.ide.lsp.api.LanguageServerConfiguration;
import dev.j_a.ide.lsp.api.LanguageServerManager;

import org.jetbrains.annotations.NotNull;

/**
 * Action that restarts all language servers.
 */
public final class RestartServersAction extends DumbAwareAction {

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // BGT makes update run on a background thread, so the server manager lookup there stays off
    // the UI thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(@NotNull AnActionEvent event) {
    Project project = event.getProject();
    Presentation presentation = event.getPresentation();
    presentation.setEnabled(project != null && !LanguageServerManager.Companion.getInstance(project).serverConfigurations().isEmpty());
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent event) {
    Project project = event.getProject();
    // Without a project there is no manager to ask, so nothing is restarted.
    if (project != null) {
      LanguageServerManager serverManager = LanguageServerManager.Companion.getInstance(project);
      for (LanguageServerConfiguration serverConfiguration : serverManager.serverConfigurations()) {
        serverManager.ensureServerRestart(serverConfiguration);
      }
    }
  }

}
