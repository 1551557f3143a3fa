// Stand-in for the IntelliJ Platform comparison helpers.
package com.intellij.openapi.util

object Comparing {
    @JvmStatic
    fun equal(a: Any?, b: Any?) = a == b
}
