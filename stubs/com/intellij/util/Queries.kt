// Stand-in for the IntelliJ Platform queries: processors, queries that feed them, and the executors of searches.
package com.intellij.util

fun interface Processor<T> {
    fun process(t: T): Boolean
}

fun interface Query<T> {
    fun forEach(consumer: Processor<in T>): Boolean

    fun findAll(): Collection<T> = ArrayList<T>().also { all -> forEach { all.add(it) } }

    fun findFirst(): T? = CommonProcessors.FindFirstProcessor<T>().also { forEach(it) }.foundValue
}

fun interface QueryExecutor<R, P> {
    fun execute(queryParameters: P, consumer: Processor<in R>): Boolean
}

object CommonProcessors {
    class FindFirstProcessor<T> : Processor<T> {
        var foundValue: T? = null

        override fun process(t: T): Boolean {
            foundValue = t
            return false
        }
    }
}

fun interface Consumer<T> {
    fun consume(t: T)
}
