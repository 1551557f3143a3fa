/*
 * Paints a document color as a small rounded square swatch in an inlay: filled with the color and
 * outlined with a faint translucent black border. Anti-aliasing is set up for painting, and the
 * graphics state is restored afterwards.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.presentation.BasePresentation
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.Gray
import com.intellij.util.ui.GraphicsUtil
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Graphics2D

class ColorInlayPresentation(
    private val color: Color,
    size: Int,
    private val offsetFromTop: Int,
) : BasePresentation() {

  /**
   * Adds a scaled 3 px gap after the square swatch. For example, size 12 at 100% scale gives width
   * 15.
   */
  override val width: Int = size + JBUI.scale(3)
  override val height: Int = size
  override fun toString(): String = "" + color

  override fun paint(g: Graphics2D, attributes: TextAttributes) {
    val corner = JBUI.scale(2)
    val config = GraphicsUtil.setupAAPainting(g)
    g.color = color
    // The swatch is height by height, shifted 1 px right and down, plus offsetFromTop to center it
    // vertically.
    g.fillRoundRect(1, offsetFromTop + 1, height, height, corner, corner)
    // Translucent black border around the swatch
    g.color = Gray.x00.withAlpha(40)
    g.drawRoundRect(1, offsetFromTop + 1, height, height, corner, corner)
    config.restore()
  }
}
