// Stand-in for the IntelliJ Platform Markdown-to-HTML converter of documentation: fenced code becomes
// <pre><code>, a blank line starts a paragraph, other text is kept escaped.
package com.intellij.markdown.utils.doc

import com.intellij.lang.Language
import com.intellij.openapi.project.Project

object DocMarkdownToHtmlConverter {
    @JvmStatic
    fun convert(project: Project, markdownText: String, language: Language? = null): String {
        var code = false
        return markdownText.trim().lines().joinToString("") { line ->
            val text = line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // Other Markdown, such as emphasis and links, stays literal text here.
            when {
                line.trimStart().startsWith("```") -> (if (code) "</code></pre>" else "<pre><code>").also { code = !code }
                line.isBlank() && !code -> "<p>"
                else -> text + "\n"
            }
        }.trimEnd()
    }
}
