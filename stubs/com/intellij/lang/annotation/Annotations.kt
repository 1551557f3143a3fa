// Stand-in for the IntelliJ Platform annotators: an external annotator collects its input, computes its result in the
// background and applies it to a holder, which records each annotation's range, message and text attributes.
package com.intellij.lang.annotation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

class HighlightSeverity private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField
        val INFORMATION = HighlightSeverity("INFORMATION")
    }
}

abstract class ExternalAnnotator<I, R> {
    open fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): I? = null
    open fun doAnnotate(collectedInfo: I): R? = null
    open fun apply(file: PsiFile, annotationResult: R, holder: AnnotationHolder) {}

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<ExternalAnnotator<*, *>>("com.intellij.externalAnnotator")
    }
}

class Annotation(val severity: HighlightSeverity, val message: String?, val range: TextRange, val textAttributes: TextAttributesKey?)

interface AnnotationHolder {
    fun newSilentAnnotation(severity: HighlightSeverity): AnnotationBuilder
}

class AnnotationBuilder internal constructor(private val holder: AnnotationHolderImpl, private val severity: HighlightSeverity, private val message: String?) {
    private var range: TextRange? = null
    private var textAttributes: TextAttributesKey? = null

    fun range(range: TextRange) = apply { this.range = range }
    fun textAttributes(key: TextAttributesKey) = apply { textAttributes = key }
    fun create() {
        holder.annotations.add(Annotation(severity, message, range!!, textAttributes))
    }
}

class AnnotationHolderImpl : AnnotationHolder {
    val annotations = mutableListOf<Annotation>()

    override fun newSilentAnnotation(severity: HighlightSeverity) = AnnotationBuilder(this, severity, null)
}
