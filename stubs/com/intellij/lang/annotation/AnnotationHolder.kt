// Stand-in for the IntelliJ Platform annotation holder: it records each annotation an annotator creates (range,
// severity, message, tooltip, quick fixes and text attributes).
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange

class HighlightSeverity(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val INFORMATION = HighlightSeverity("INFORMATION")
        @JvmField val WEAK_WARNING = HighlightSeverity("WEAK_WARNING")
        @JvmField val WARNING = HighlightSeverity("WARNING")
        @JvmField val ERROR = HighlightSeverity("ERROR")
    }
}

class Annotation(
    val range: TextRange,
    val severity: HighlightSeverity,
    val message: String?,
    val tooltip: String?,
    val quickFixes: List<IntentionAction>,
    val textAttributes: TextAttributesKey? = null,
)

class AnnotationBuilder internal constructor(private val holder: AnnotationHolder, private val severity: HighlightSeverity, private val message: String?) {
    private var range: TextRange? = null
    private var tooltip: String? = null
    private val fixes = ArrayList<IntentionAction>()
    private var textAttributes: TextAttributesKey? = null

    fun range(range: TextRange) = apply { this.range = range }
    fun tooltip(tooltip: String) = apply { this.tooltip = tooltip }
    fun textAttributes(key: TextAttributesKey) = apply { textAttributes = key }
    fun withFix(fix: IntentionAction) = apply { fixes.add(fix) }
    fun create() {
        // Calling create() without range() throws here, unlike the platform, which defaults the
        // range to the element being annotated.
        holder.annotations.add(Annotation(range!!, severity, message, tooltip, fixes, textAttributes))
    }
}

class AnnotationHolder {
    val annotations = ArrayList<Annotation>()

    fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(this, severity, message)
    fun newSilentAnnotation(severity: HighlightSeverity) = AnnotationBuilder(this, severity, null)
}
