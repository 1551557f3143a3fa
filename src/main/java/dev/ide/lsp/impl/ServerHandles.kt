package dev.ide.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServerAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.lang.reflect.Type

/** Holds the suspending form of a running server. */
internal interface ServerHolder<T : LanguageServer> {
    fun get(): SuspendingLanguageServer<T>
}

/** The scope of a running server and the channels of its requests that receive partial results. */
internal interface ServerHandle<out T : LanguageServer> {
    val serverScope: CoroutineScope
    /**
     * Keyed by the partial result token, a string or an integer.
     */
    val channels: Map<Either<String, Int>, ChannelHolder<*>>
}

internal interface LanguageServerHandle {
    suspend fun initialize(params: InitializeParams): InitializeResult
}

internal interface LanguageServerHost {
    val server: SuspendingIdeLanguageServer
}

/** The channel that receives the partial results of one request, each read with the server's [gson] as [type]. */
internal class ChannelHolder<T>(private val type: Type, private val gson: Gson, val serverScope: CoroutineScope) {
    /**
     * Unlimited, so refresh never suspends waiting for a reader.
     */
    private val channel = Channel<T>(Channel.UNLIMITED)

    fun channel(): Channel<T> = channel

    suspend fun closeChannel() = CloseChannelAction(this).run()

    suspend fun refresh(client: IdeLanguageClientImpl, data: JsonArray) {
        // Each array element becomes one value, in order; an element Gson cannot read throws and
        // stops the rest.
        for (element in data) channel.send(gson.fromJson(element, type))
    }
}

/** The lsp4j proxy of a server as the suspending server the IDE uses. */
internal class IdeLanguageServerAdapter(delegate: LanguageServer, override val serverScope: CoroutineScope) :
    SuspendingLanguageServerAdapter<LanguageServer>(delegate), SuspendingIdeLanguageServer
