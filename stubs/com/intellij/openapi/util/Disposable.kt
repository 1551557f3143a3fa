// Stand-in for the IntelliJ Platform: disposables, the Disposer tree, keys and user data holders.
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
