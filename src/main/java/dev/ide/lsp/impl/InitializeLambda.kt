package dev.ide.lsp.impl

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult

/**
 * Sends the `initialize` request with [params] to [server] and returns its result.
 */
internal suspend fun initializeLambda(
    server: LanguageServerHandle,
    params: InitializeParams,
): InitializeResult = server.initialize(params)
