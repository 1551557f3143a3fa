// Stand-in for the IntelliJ Platform application: one EDT thread behind invokeLater, invokeAndWait and
// Dispatchers.EDT; read and write actions simply run their block.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerImpl
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.function.Consumer
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor() {
    companion object {
        private val state = ModalityState()
        @JvmStatic
        fun defaultModalityState() = state
        @JvmStatic
        fun any() = state
        @JvmStatic
        fun current() = state
    }
}

internal object Edt {
    @Volatile
    var thread: Thread? = null
    val executor = Executors.newSingleThreadExecutor { Thread(it, "AWT-EventQueue-0").apply { isDaemon = true; thread = this } }
    val dispatcher: CoroutineDispatcher = ModalEdt
}

val Dispatchers.EDT: CoroutineContext get() = Edt.dispatcher

class Application internal constructor() : ComponentManagerImpl("application", null) {
    var isUnitTestMode: Boolean = false
    val isDispatchThread: Boolean get() = Thread.currentThread() === Edt.thread
    /**
     * Always true here, where the platform allows read access only on the EDT or inside a read
     * action.
     */
    val isReadAccessAllowed: Boolean get() = true
    /**
     * Any code on the EDT counts as having write access here, while the platform requires a
     * running write action.
     */
    val isWriteAccessAllowed: Boolean get() = isDispatchThread

    fun invokeLater(runnable: Runnable) { Edt.executor.execute(runnable) }
    fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)
    fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) runnable.run() else Edt.executor.submit(runnable).get()
    }
    fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)
    fun executeOnPooledThread(runnable: Runnable): Future<*> = CompletableFuture.runAsync(runnable)
}

object ApplicationManager {
    private val instance by lazy { Application() }

    @JvmStatic
    fun getApplication(): Application = instance
}

fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
    val app = ApplicationManager.getApplication()
    if (app.isDispatchThread) runnable() else app.invokeLater(runnable)
}

/**
 * Runs the block directly, with no read lock taken.
 */
fun <T> runReadAction(runnable: () -> T): T = runnable()

suspend fun <T> readAction(action: () -> T): T = action()
suspend fun <T> edtWriteAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }

class NonBlockingReadAction<T> internal constructor(private val callable: Callable<T>, private val finish: Consumer<in T>?) {
    fun finishOnUiThread(state: ModalityState, consumer: Consumer<in T>) = NonBlockingReadAction(callable, consumer)
    fun submit(executor: Executor): CompletableFuture<T> = CompletableFuture.supplyAsync({ callable.call() }, executor).thenApplyAsync({ value ->
        finish?.accept(value)
        value
    }, Edt.executor)
    fun executeSynchronously(): T = callable.call()
}

object ReadAction {
    @JvmStatic
    fun <T> nonBlocking(callable: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(callable, null)
}
