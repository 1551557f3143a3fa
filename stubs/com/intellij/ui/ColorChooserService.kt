// Stand-in for the IntelliJ Platform colour picker: the popup prints the current colour and picks the one that
// `answer` gives (none unless set), tells the listener, then closes.
package com.intellij.ui

import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.picker.ColorListener
import java.awt.Color

fun interface ColorPickerPopupCloseListener {
    fun onPopupClosed()
}

class ColorChooserService {
    var answer: (Color?) -> Color? = { null }

    fun showPopup(
        project: Project?,
        currentColor: Color?,
        listener: ColorListener,
        location: RelativePoint?,
        showAlpha: Boolean,
        showAlphaAsPercent: Boolean = false,
        popupCloseListener: ColorPickerPopupCloseListener? = null,
    ) {
        val picked = answer(currentColor)
        println("[color picker] $currentColor -> $picked")
        picked?.let { listener.colorChanged(it, this) }
        popupCloseListener?.onPopupClosed()
    }

    companion object {
        private val instance = ColorChooserService()

        @JvmStatic
        fun getInstance() = instance
    }
}

class Gray private constructor(num: Int) : Color(num, num, num) {
    fun withAlpha(alpha: Int) = Color(red, green, blue, alpha)

    companion object {
        @JvmField val x00 = Gray(0)
    }
}
