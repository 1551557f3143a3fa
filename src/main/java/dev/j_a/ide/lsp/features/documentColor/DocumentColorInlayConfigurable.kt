package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.ImmediateConfigurable
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.ChangeListener

/** The settings panel of the colour swatches: there is nothing to set. */
internal class DocumentColorInlayConfigurable : ImmediateConfigurable {
    /**
     * An empty panel; the listener is never called, because there is nothing to change.
     */
    override fun createComponent(listener: ChangeListener): JComponent = JPanel()
}
