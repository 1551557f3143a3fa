// Stand-in for the IntelliJ Platform text attributes: only passed through.
package com.intellij.openapi.editor.markup

class TextAttributes
