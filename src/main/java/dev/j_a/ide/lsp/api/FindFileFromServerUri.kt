package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile

/** The IDE's file of a URI the server sent. */
fun findFileFromServerUri(configuration: LanguageServerConfiguration<*>, uri: String): VirtualFile? =
    configuration.findFile(configuration.uriFromServer(uri))
