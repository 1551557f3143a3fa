package dev.j_a.ide.lsp

import com.intellij.openapi.util.Key

/** Keys of the library's user data, named after the plugin. */
object PluginKey {
    /**
     * The plugin prefix is added, e.g. create("x") names the key "dev.j_a.ide.lsp.x".
     */
    fun <T> create(name: String): Key<T> = Key.create("dev.j_a.ide.lsp.$name")
}
