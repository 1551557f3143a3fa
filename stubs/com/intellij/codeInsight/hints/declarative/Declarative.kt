// Stand-in for the IntelliJ Platform declarative inlay hints: a provider gives a collector for a file; the
// collector adds presentations at positions to a sink; InlayTreeSinkImpl keeps them as position, text and tooltip.
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface InlayHintsProvider {
    fun createCollector(file: PsiFile, editor: Editor): InlayHintsCollector?
}

interface InlayHintsCollector

interface OwnBypassCollector : InlayHintsCollector {
    fun collectHintsForFile(file: PsiFile, sink: InlayTreeSink)
}

interface InlayPosition

class InlineInlayPosition(val offset: Int, val relatedToPrevious: Boolean) : InlayPosition

class PresentationTreeBuilder {
    val text = StringBuilder()
    fun text(text: String) { this.text.append(text) }
}

interface InlayTreeSink {
    fun addPresentation(position: InlayPosition, tooltip: String?, hasBackground: Boolean, builder: PresentationTreeBuilder.() -> Unit)
}

class InlayTreeSinkImpl : InlayTreeSink {
    class Hint(val position: InlayPosition, val text: String, val tooltip: String?)

    val hints = java.util.concurrent.CopyOnWriteArrayList<Hint>()

    /**
     * hasBackground is ignored here, while IntelliJ draws the hint's background from it.
     */
    override fun addPresentation(position: InlayPosition, tooltip: String?, hasBackground: Boolean, builder: PresentationTreeBuilder.() -> Unit) {
        hints.add(Hint(position, PresentationTreeBuilder().apply(builder).text.toString(), tooltip))
    }
}
