// Stand-in for the IntelliJ Platform screen points: where a mouse event happened.
package com.intellij.ui.awt

import java.awt.event.MouseEvent

class RelativePoint(val event: MouseEvent)
