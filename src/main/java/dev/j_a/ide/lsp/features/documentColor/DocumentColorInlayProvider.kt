/*
 * Registers an inlay hints provider for document colors. It hands out a collector only when some
 * configured language server supports documentColor, on both the server and the client side, for
 * the file's virtual file. The settings key and the display name come from strings unpacked by
 * decodeStrings when the object initializes. The key goes through UniquePluginId.create and the
 * name through the message bundle. No settings are kept.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

@Suppress("UnstableApiUsage")
object DocumentColorInlayProvider : InlayHintsProvider<NoSettings> {
    // "document.color.inlay" and "inlay.provider.document.color.name"
    private val strings = decodeStrings("\u001bu}9\u000bs\u0013\u000b4}#\u000ay\u000fQsp \u0007o\u0022\u0016tr-\u001f8\u000d\u000duh%\u0002s\u000fQ~q/\u0013{\u0018\u0011n0/\u0009z\u0012\u000d4p-\u000bs")

    /**
     * strings must stay declared above this property, because object properties initialize in
     * order and an earlier read would find it unset.
     */
    override val key = SettingsKey<NoSettings>(UniquePluginId.create(strings[0]))
    override val name = LanguageServerMessageBundle.i18n(strings[1])
    override val previewText: String? = null

    override fun createSettings() = NoSettings()

    override fun createConfigurable(settings: NoSettings): ImmediateConfigurable =
        DocumentColorInlayConfigurable()

    override fun getCollectorFor(
        file: PsiFile,
        editor: Editor,
        settings: NoSettings,
        sink: InlayHintsSink
    ): InlayHintsCollector? {
        // When the PSI file has no virtual file, no hints are collected for it.
        val virtualFile = file.virtualFile ?: return null
        val supported =
            LanguageServerManager.getInstance(file.project).serverConfigurations()
                .any {
                    // One configuration that supports both capabilities is enough; the check stops
                    // at the first match.
                    it.isSupported(virtualFile, ServerFeatures.TextDocument.documentColor, ClientFeatures.TextDocument.documentColor)
                }

        if (!supported)
            return null

        return DocumentColorInlayCollector(editor)
    }

    // The key and the name are stored packed and masked: a first entry of 20 chars,
    // then each further entry prefixed by a char holding its length.
    private fun decodeStrings(packed: String): Array<String> {
        val masks = intArrayOf(15, 106, 110, 60, 22, 102, 13)
        // The array is sized for exactly two entries, the key and the name, in that order.
        val result = Array(2) { "" }
        var index = 0
        var start = 0
        var chunkLength = 20
        while (true) {
            val chars = packed.substring(start, start + chunkLength).toCharArray()
            for (i in chars.indices) {
                // Each char is XORed with 112 xor masks[i % 7], and the mask index restarts at
                // zero for every chunk.
                chars[i] = (chars[i].code xor (112 xor masks[i % 7])).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            result[index++] = String(chars).intern()
            start += chunkLength
            // Decoding ends once the last chunk reaches the end of the packed string.
            if (start >= packed.length)
                break
            // The char after a chunk holds, as its code, the length of the next entry and is
            // skipped before that entry is decoded.
            chunkLength = packed[start].code
            start++
        }
        return result
    }
}
