// Stand-in for the IntelliJ Platform container utilities: a concurrent map (here with strong references).
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object ContainerUtil {
    @JvmStatic
    fun <K : Any, V : Any> createConcurrentSoftMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
