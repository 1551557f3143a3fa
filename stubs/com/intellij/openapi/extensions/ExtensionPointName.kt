// Stand-in for the IntelliJ Platform extension points: the extensions plugin.xml registers under a name.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml

class ExtensionPointName<T : Any>(val name: String) {
    private val extensions by lazy {
        PluginXml.extensions(name).map { e ->
            @Suppress("UNCHECKED_CAST")
            PluginXml.instantiate(e["implementation"] ?: e["implementationClass"] ?: e.children.first { it.name == "className" }.text) as T
        }
    }

    val extensionList: List<T> get() = extensions

    companion object {
        @JvmStatic
        fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
    }
}
