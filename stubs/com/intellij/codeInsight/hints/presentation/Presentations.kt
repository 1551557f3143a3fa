// Stand-in for the IntelliJ Platform inlay presentations: a size, a painter and a mouse click handler.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics2D
import java.awt.Point
import java.awt.event.MouseEvent

interface InlayPresentation {
    val width: Int
    val height: Int
    fun paint(g: Graphics2D, attributes: TextAttributes) {}
    fun mouseClicked(event: MouseEvent, translated: Point) {}
}

abstract class BasePresentation : InlayPresentation
