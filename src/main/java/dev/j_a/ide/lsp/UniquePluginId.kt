package dev.j_a.ide.lsp

/** Ids that stay unique when this library is bundled, under its own package, into several plugins. */
object UniquePluginId {
    /**
     * Copies relocated into other packages get different prefixes; here create("x") gives
     * "dev.j_a.ide.lsp.x".
     */
    fun create(id: String): String = UniquePluginId::class.java.packageName + "." + id
}
