// Stand-in for the IntelliJ Platform PSI files: the PSI of a file's document. This stand-in parses no language, so
// a file is one element that spans its whole text.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiNamedElement {
    VirtualFile getVirtualFile();

    @Override
    default String getName() {
        return getVirtualFile().getName();
    }

    @Override
    default PsiFile getContainingFile() {
        return this;
    }

    default Document getFileDocument() {
        return FileDocumentManager.getInstance().getDocument(getVirtualFile());
    }

    @Override
    default TextRange getTextRange() {
        return new TextRange(0, getFileDocument().getTextLength());
    }

    @Override
    default PsiElement findElementAt(int offset) {
        return offset >= 0 && offset <= getFileDocument().getTextLength() ? this : null;
    }

    /**
     * Builds a new provider on every call, unlike the platform, which keeps one per file.
     */
    default FileViewProvider getViewProvider() {
        return new FileViewProvider(getFileDocument());
    }
}
