// Stand-in for the IntelliJ Platform symbol model: symbols and pointers that restore values later.
package com.intellij.model

interface Symbol

fun interface Pointer<T> {
    fun dereference(): T?
}
