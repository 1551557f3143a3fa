// Stand-in for the IntelliJ Platform inlay hints (the older API): providers give a collector per editor; the
// collector adds inline elements to a sink, which keeps them; a presentation made clickable runs its handler
// on mouseClicked.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.event.ChangeListener

interface InlayHintsProviderFactory {
    fun getLanguages(): Iterable<Language>
    fun getProvidersInfoForLanguage(language: Language): List<InlayHintsProvider<out Any>>
}

class SettingsKey<T>(val id: String)
class NoSettings

interface ImmediateConfigurable {
    fun createComponent(listener: ChangeListener): JComponent
}

interface InlayHintsProvider<T : Any> {
    val key: SettingsKey<T>
    val name: String
    val previewText: String?
    fun createSettings(): T
    fun createConfigurable(settings: T): ImmediateConfigurable
    fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
}

interface InlayHintsCollector {
    fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}

/** Keeps the inline elements added to it, in order. */
open class InlayHintsSink {
    class Inline(val offset: Int, val presentation: InlayPresentation)

    val inlineElements = java.util.concurrent.CopyOnWriteArrayList<Inline>()

    /**
     * Only the offset and presentation are kept; unlike the platform, relatesToPrecedingText and
     * placeAtTheEndOfLine are ignored.
     */
    fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean) {
        inlineElements.add(Inline(offset, presentation))
    }
}

enum class MouseButton { Left }

class PresentationFactory(private val editor: Editor) {
    fun textSpacePlaceholder(length: Int, isWidthIncreasing: Boolean): InlayPresentation =
        object : InlayPresentation { override val width = length * 7; override val height = editor.lineHeight - 2 }

    /**
     * The button argument is ignored, so any click runs the handler, unlike the platform, which
     * reacts only to the given button.
     */
    fun onClick(base: InlayPresentation, button: MouseButton, onClick: (MouseEvent, Point) -> Unit): InlayPresentation =
        object : InlayPresentation by base {
            override fun mouseClicked(event: MouseEvent, translated: Point) = onClick(event, translated)
            override fun toString() = base.toString()
        }
}

abstract class FactoryInlayHintsCollector(editor: Editor) : InlayHintsCollector {
    val factory = PresentationFactory(editor)
}
