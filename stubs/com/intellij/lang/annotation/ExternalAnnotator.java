// Stand-in for the IntelliJ Platform external annotators: the daemon collects the information of a file, annotates it
// in the background and applies the result into an AnnotationHolder. Java, so that Kotlin may override it with
// nullable information and results.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;

public abstract class ExternalAnnotator<I, R> {
    public static final ExtensionPointName<ExternalAnnotator<?, ?>> EP_NAME = new ExtensionPointName<>("com.intellij.externalAnnotator");

    public I collectInformation(PsiFile file, Editor editor, boolean hasErrors) {
        return null;
    }

    public R doAnnotate(I collectedInfo) {
        return null;
    }

    public void apply(PsiFile file, R annotationResult, AnnotationHolder holder) {
    }
}
