/*
 * Opens the language server console for the current project. With no server configurations it
 * shows the general console window from ConsoleWindowProvider; otherwise it asks the status bar
 * service to show the console of each configuration. update enables the action whenever a project
 * is present, even when no servers are configured.
 */
package dev.ide.lsp.impl;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;

import dev.j_a.ide.lsp.api.LanguageServerConfiguration;
import dev.j_a.ide.lsp.api.LanguageServerManager;
import dev.j_a.ide.lsp.api.statusBar.LanguageServerStatusBarService;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Action that shows the language server console.
 */
public final class ShowServerConsoleAction extends DumbAwareAction {

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update only checks for a project, so it can run on a background thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(@NotNull AnActionEvent event) {
    Presentation presentation = event.getPresentation();
    presentation.setEnabled(event.getProject() != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent event) {
    Project project = event.getProject();
    if (project != null) {
      Collection<? extends LanguageServerConfiguration> configurations = LanguageServerManager.Companion.getInstance(project).serverConfigurations();
      // An empty collection still gets a window: the general console is shown instead of
      // per-server consoles.
      if (configurations.isEmpty()) {
        ConsoleWindowProvider.INSTANCE.getConsoleWindow(project).show();
      } else {
        configurations.forEach(it -> LanguageServerStatusBarService.Companion.getInstance(project).showLanguageServerConsole(it));
      }
    }
  }

}
