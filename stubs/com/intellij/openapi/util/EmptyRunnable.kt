// Stand-in for the IntelliJ Platform: a runnable that does nothing.
package com.intellij.openapi.util

object EmptyRunnable : Runnable {
    override fun run() {}

    @JvmStatic
    fun getInstance(): Runnable = this
}
