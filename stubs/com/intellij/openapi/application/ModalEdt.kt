// Stand-in for the IntelliJ Platform: the EDT's coroutine dispatcher. While a modal progress blocks the EDT, the
// tasks sent to the EDT run in that progress's event loop, as under a modal dialog's event pump.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.util.concurrent.LinkedBlockingQueue
import kotlin.coroutines.CoroutineContext

internal object ModalEdt : CoroutineDispatcher() {
    @Volatile
    private var modalQueue: LinkedBlockingQueue<Runnable>? = null

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        modalQueue?.add(block) ?: Edt.executor.execute(block)
    }

    /** Runs [action] in the background while the calling EDT runs the EDT tasks that come meanwhile. */
    fun <T> runModal(action: suspend CoroutineScope.() -> T): T {
        val outer = modalQueue
        val queue = LinkedBlockingQueue<Runnable>().also { modalQueue = it }
        try {
            val result = CoroutineScope(kotlinx.coroutines.Dispatchers.Default).async(block = action)
            result.invokeOnCompletion { queue.add(Runnable {}) }
            while (!result.isCompleted) queue.take().run()
            return runBlocking { result.await() }
        } finally {
            modalQueue = outer
            queue.forEach { dispatch(kotlin.coroutines.EmptyCoroutineContext, it) }
        }
    }
}
