package dev.ide.lsp.features.documentLink

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import org.eclipse.lsp4j.DocumentLink

/** What the link annotator collected: the file, its document's version and the servers that offer links for it. */
data class DocumentLinkAnnotatorInput(
    val project: Project,
    val documentVersion: Int,
    val file: PsiFile,
    val virtualFile: VirtualFile,
    val configurations: List<LanguageServerConfigurationId>,
)

/** The links each server gave for one version of a document. */
data class DocumentLinkAnnotatorData(
    val documentVersion: Int,
    val data: Map<LanguageServerConfigurationId, List<DocumentLink>>,
)
