// Stand-in for the IntelliJ Platform target presentation: how a target is shown in lists and popups.
package com.intellij.platform.backend.presentation

class TargetPresentation(val presentableText: String, val containerText: String?) {
    class Builder(private val text: String) {
        private var container: String? = null

        fun containerText(text: String?) = apply { container = text }
        fun presentation() = TargetPresentation(text, container)
    }

    companion object {
        @JvmStatic
        fun builder(presentableText: String) = Builder(presentableText)
    }
}
