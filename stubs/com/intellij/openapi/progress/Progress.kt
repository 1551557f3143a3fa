// Stand-in for the IntelliJ Platform progress indicators: a running indicator prints its title, text and fraction
// whenever they change; the user's cancel is a call to cancel().
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList

class ProcessCanceledException : RuntimeException()

open class ProgressIndicator(val title: String, val isCancellable: Boolean) {
    var text: String? = null
        set(value) { field = value; report() }
    var fraction: Double = 0.0
        set(value) { field = value; isIndeterminate = false; report() }
    var isIndeterminate = true
    var isRunning = false
        private set
    var isCanceled = false
        private set

    private fun report() {
        if (isRunning) println("[progress] $title" + (text?.let { ": $it" } ?: "") + (if (isIndeterminate) "" else " (${(fraction * 100).toInt()}%)"))
    }

    fun start() {
        isRunning = true
        ProgressManager.getInstance().runningIndicators.add(this)
        report()
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        ProgressManager.getInstance().runningIndicators.remove(this)
        println("[progress] $title: done" + (text?.let { " ($it)" } ?: ""))
    }

    open fun cancel() {
        isCanceled = true
    }

    fun checkCanceled() {
        if (isCanceled) throw ProcessCanceledException()
    }
}

class ProgressManager {
    val runningIndicators = CopyOnWriteArrayList<ProgressIndicator>()
    fun hasProgressIndicator() = runningIndicators.isNotEmpty()

    companion object {
        private val instance = ProgressManager()

        @JvmStatic
        fun getInstance() = instance

        // Does nothing here; the platform throws ProcessCanceledException when the current
        // thread's indicator is cancelled.
        @JvmStatic
        fun checkCanceled() {}
    }
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
