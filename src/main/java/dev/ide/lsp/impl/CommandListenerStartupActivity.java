/*
 * Runs once when a project opens and, outside unit test mode, subscribes a DocumentCommandListener
 * for that project to command events on the project's message bus.
 */
package dev.ide.lsp.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;

import dev.j_a.ide.lsp.lifecycle.LifecycleService;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Startup activity that subscribes a {@link DocumentCommandListener} to command events when not in unit test mode.
 */
public final class CommandListenerStartupActivity implements ProjectActivity {

  @Override
  public @Nullable Object execute(@NotNull Project project, @NotNull Continuation<? super Unit> continuation) {
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      // The connection is bound to the project scope from LifecycleService, so the subscription
      // lives only as long as that scope.
      project.getMessageBus()
          .connect(LifecycleService.Companion.projectScope(project))
          .subscribe(CommandListener.TOPIC, new DocumentCommandListener(project));
    }
    // Returns Unit at once because nothing here suspends.
    return Unit.INSTANCE;
  }

}
