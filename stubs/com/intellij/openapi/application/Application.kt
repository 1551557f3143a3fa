// Stand-in for the IntelliJ Platform application: one EDT thread behind invokeLater, invokeAndWait and
// Dispatchers.EDT; read and write actions simply run their block.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.Computable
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
        @JvmField
        val NON_MODAL = state
        @JvmStatic
        fun defaultModalityState() = state
        @JvmStatic
        fun any() = state
        @JvmStatic
        fun nonModal() = state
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
    val isHeadlessEnvironment: Boolean get() = true
    val isDispatchThread: Boolean get() = Thread.currentThread() === Edt.thread
    val isReadAccessAllowed: Boolean get() = true
    val isWriteAccessAllowed: Boolean get() = isDispatchThread

    fun invokeLater(runnable: Runnable) { Edt.executor.execute(runnable) }
    fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)
    fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) runnable.run() else Edt.executor.submit(runnable).get()
    }
    fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)
    fun executeOnPooledThread(runnable: Runnable): Future<*> = CompletableFuture.runAsync(runnable)
    fun <T> runReadAction(computable: Computable<T>): T = computable.compute()
    fun runReadAction(runnable: Runnable) = runnable.run()
    fun <T> runWriteAction(computable: Computable<T>): T = computable.compute()
    fun runWriteAction(runnable: Runnable) = runnable.run()
    fun assertIsDispatchThread() = check(isDispatchThread) { "Must run on the EDT" }
    fun assertReadAccessAllowed() {}
    fun assertWriteAccessAllowed() {}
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

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) = ApplicationManager.getApplication().invokeLater(runnable)

fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
    var result: Result<T>? = null
    ApplicationManager.getApplication().invokeAndWait({ result = runCatching(runnable) })
    return result!!.getOrThrow()
}

fun <T> runReadAction(runnable: () -> T): T = runnable()
fun <T> runWriteAction(runnable: () -> T): T = runnable()

suspend fun <T> readAction(action: () -> T): T = action()
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = action()
suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }
suspend fun <T> edtWriteAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }

class NonBlockingReadAction<T> internal constructor(private val callable: Callable<T>, private val finish: Consumer<in T>?) {
    fun finishOnUiThread(state: ModalityState, consumer: Consumer<in T>) = NonBlockingReadAction(callable, consumer)
    fun expireWith(disposable: com.intellij.openapi.Disposable) = this
    fun inSmartMode(project: com.intellij.openapi.project.Project) = this
    fun submit(executor: Executor): CompletableFuture<T> = CompletableFuture.supplyAsync({ callable.call() }, executor).thenApplyAsync({ value ->
        finish?.accept(value)
        value
    }, Edt.executor)
    fun executeSynchronously(): T = callable.call()
}

object ReadAction {
    @JvmStatic
    fun <T> nonBlocking(callable: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(callable, null)
    @JvmStatic
    fun <T> compute(computable: ThrowableComputable<T>): T = computable.compute()
    @JvmStatic
    fun run(runnable: Runnable) = runnable.run()
}

object WriteAction {
    @JvmStatic
    fun <T> compute(computable: ThrowableComputable<T>): T = computable.compute()
    @JvmStatic
    fun run(runnable: Runnable) = runnable.run()
    @JvmStatic
    fun <T> computeAndWait(computable: ThrowableComputable<T>): T = invokeAndWaitIfNeeded { computable.compute() }
    @JvmStatic
    fun runAndWait(runnable: Runnable) = invokeAndWaitIfNeeded { runnable.run() }
}

fun interface ThrowableComputable<T> {
    fun compute(): T
}
