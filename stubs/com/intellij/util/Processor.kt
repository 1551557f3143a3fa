// Stand-in for the IntelliJ Platform processors: false stops the processing.
package com.intellij.util

fun interface Processor<T> {
    fun process(t: T): Boolean
}
