package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Hears that the server cancelled a request it had sent to the client. */
interface CancellationListener {
    /**
     * The id is a string or an integer, since JSON-RPC allows both.
     */
    fun requestCancelled(id: Either<String, Int>)
}
