// Stand-in for the IntelliJ Platform: the Disposable interface.
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
