/*
 * Provides language server inlay hints, with one provider for each hint kind. The three subclasses
 * cover Type, Parameter, and hints with no kind, where the kind is null. A collector is made only
 * when some configured server supports inlay hints for the file, and each collector carries its
 * provider's kind.
 */
package dev.j_a.ide.lsp.features.inlayHints

import com.intellij.codeInsight.hints.declarative.InlayHintsCollector
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.InlayHintKind

/** The inlay hints of one kind from the servers of a file; each kind is a provider of its own in the settings. */
open class LanguageServerInlayHintsProvider(private val inlayKind: InlayHintKind?) : InlayHintsProvider {
    override fun createCollector(file: PsiFile, editor: Editor): InlayHintsCollector? {
        // Files with no virtual file get no collector.
        val virtualFile = file.virtualFile ?: return null
        // The check runs over all configurations and stops at the first one that supports inlay
        // hints for the file.
        val supported = LanguageServerManager.getInstance(file.project).serverConfigurations()
            .any { it.isSupported(virtualFile, ServerFeatures.TextDocument.inlayHint, null) }
        return if (supported) LanguageServerInlayHintsCollector(inlayKind) else null
    }
}

class LanguageServerTypeHintsProvider : LanguageServerInlayHintsProvider(InlayHintKind.Type)

class LanguageServerParameterHintsProvider : LanguageServerInlayHintsProvider(InlayHintKind.Parameter)

/**
 * A null kind stands for hints that have neither the Type nor the Parameter kind.
 */
class LanguageServerOtherHintsProvider : LanguageServerInlayHintsProvider(null)
