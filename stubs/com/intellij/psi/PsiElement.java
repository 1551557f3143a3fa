// Stand-in for the IntelliJ Platform PSI elements: an element of a file with a text range. Written in Java so that
// Kotlin code may both override its getters and read them as properties.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.pom.Navigatable;

/**
 * Most members here have default bodies with fixed or derived answers, whereas the platform's
 * PsiElement leaves them to each implementation.
 */
public interface PsiElement extends UserDataHolder, Navigatable {
    PsiElement[] EMPTY_ARRAY = new PsiElement[0];

    Project getProject();

    default PsiFile getContainingFile() {
        return null;
    }

    default TextRange getTextRange() {
        return null;
    }

    default int getTextOffset() {
        TextRange range = getTextRange();
        return range == null ? 0 : range.getStartOffset();
    }

    default int getTextLength() {
        TextRange range = getTextRange();
        return range == null ? 0 : range.getLength();
    }

    default String getText() {
        TextRange range = getTextRange();
        PsiFile file = getContainingFile();
        return range == null || file == null ? null : range.substring(file.getFileDocument().getText());
    }

    default PsiElement getParent() {
        // A non-file element's parent here is its file rather than the enclosing element in a
        // tree.
        return getContainingFile() == this ? null : getContainingFile();
    }

    default PsiElement[] getChildren() {
        return EMPTY_ARRAY;
    }

    default boolean isValid() {
        PsiFile file = getContainingFile();
        return file == null || file.getVirtualFile().isValid();
    }

    default Language getLanguage() {
        return Language.ANY;
    }

    default PsiElement getNavigationElement() {
        return this;
    }

    default PsiElement findElementAt(int offset) {
        return null;
    }

    @Override
    default void navigate(boolean requestFocus) {
        PsiFile file = getContainingFile();
        if (file != null) new OpenFileDescriptor(getProject(), file.getVirtualFile(), getTextOffset()).navigate(requestFocus);
    }

    default javax.swing.Icon getIcon(int flags) {
        return null;
    }

    default com.intellij.lang.ASTNode getNode() {
        return new com.intellij.lang.ASTNode(this);
    }
}
