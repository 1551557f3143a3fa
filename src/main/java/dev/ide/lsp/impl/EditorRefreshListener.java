package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.LanguageServerConfiguration;
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener;
import dev.j_a.ide.lsp.api.uri.DocumentUri;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filters refresh requests from language servers by reason. For the eight reasons in
 * refreshReasons it increments the configuration's modification counter and asks
 * EditorRefreshHandler to refresh the editors of that configuration's project; any other reason is
 * ignored.
 */
public final class EditorRefreshListener implements LanguageServerRefreshListener {

  /**
   * Reasons missing from this set never trigger a refresh or a counter change.
   */
  private final EnumSet<EditorRefreshReason> refreshReasons =
      EnumSet.of(EditorRefreshReason.SemanticTokens,
          EditorRefreshReason.CodeLenses,
          EditorRefreshReason.InlayHints,
          EditorRefreshReason.InlayValues,
          EditorRefreshReason.WorkspaceDiagnostics,
          EditorRefreshReason.TextDocumentPushDiagnostics,
          EditorRefreshReason.WorkspaceEdit,
          EditorRefreshReason.CodeActionExecuted);

  @Override
  public void refreshRequested(@NotNull LanguageServerConfiguration<?> configuration, @NotNull EditorRefreshReason reason,
                               @Nullable DocumentUri documentUri) {
    if (refreshReasons.contains(reason)) {
      configuration.incrementModificationCounter();
      // documentUri may be null and is passed on to the handler unchanged.
      EditorRefreshHandler.INSTANCE.refresh(configuration.getProject(), configuration, documentUri);
    }
  }

}
