package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Asks the server to cancel the work-done progress identified by the given
 * token. Nothing is sent while the client has no server.
 */
internal class CancelProgressLambda(private val client: IdeLanguageClientImpl, private val token: Either<String, Int>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        client.serverOf()?.cancelProgress(WorkDoneProgressCancelParams(token))
    }
}
