// Stand-in for the IntelliJ Platform: the error of a change to a read-only document.
package com.intellij.openapi.editor

class ReadOnlyModificationException(message: String?) : RuntimeException(message)
