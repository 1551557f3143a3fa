// Stand-in for the IntelliJ Platform: a processor that runs in a read action (read actions just run here).
package com.intellij.openapi.application

import com.intellij.util.Processor

object ReadActionProcessor {
    @JvmStatic
    fun <T> wrapInReadAction(processor: Processor<in T>): Processor<T> = Processor { runReadAction { processor.process(it) } }
}
