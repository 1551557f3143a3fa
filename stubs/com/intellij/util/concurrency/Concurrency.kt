// Stand-in for the IntelliJ Platform thread pools and thread assertions.
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "ApplicationImpl pooled thread").apply { isDaemon = true } }

    @JvmStatic
    fun getAppExecutorService(): ExecutorService = pool
}

object ThreadingAssertions {
    @JvmStatic
    fun assertBackgroundThread() = check(!ApplicationManager.getApplication().isDispatchThread) { "Must not run on the EDT" }

    @JvmStatic
    fun assertReadAccess() {}

    @JvmStatic
    fun assertEventDispatchThread() = check(ApplicationManager.getApplication().isDispatchThread) { "Must run on the EDT" }

    @JvmStatic
    fun assertWriteAccess() = check(ApplicationManager.getApplication().isWriteAccessAllowed) { "Must run in a write action" }
}
