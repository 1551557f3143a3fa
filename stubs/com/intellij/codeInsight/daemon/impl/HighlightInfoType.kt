// Stand-in for the IntelliJ Platform highlight types: the severity of highlighted references.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity

interface HighlightInfoType {
    companion object {
        @JvmField
        val HIGHLIGHTED_REFERENCE_SEVERITY = HighlightSeverity("HIGHLIGHTED_REFERENCE")
    }
}
