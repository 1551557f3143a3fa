// Stand-in for the IntelliJ Platform file view providers: the document a PSI file is built from.
package com.intellij.psi

import com.intellij.openapi.editor.Document

class FileViewProvider(val document: Document?)
