package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiFile

/** The PSI file of a URI a server sent. */
fun findPsiFileFromServerUri(configuration: LanguageServerConfiguration<*>, serverUri: String): PsiFile? =
    configuration.findFile(configuration.uriFromServer(serverUri))?.findPsiFile(configuration.project)
