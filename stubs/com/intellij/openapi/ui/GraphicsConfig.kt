// Stand-in for the IntelliJ Platform graphics settings to restore after painting.
package com.intellij.openapi.ui

class GraphicsConfig {
    fun restore() {}
}
