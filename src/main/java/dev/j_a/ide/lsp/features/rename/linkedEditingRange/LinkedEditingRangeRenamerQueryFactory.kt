/*
 * Turns a linked editing range target into rename usages. It requires read access, resolves the
 * target's configuration and source file, then converts each linked range into a text range in
 * that file's document. A target of another kind, an unknown configuration or an unresolvable file
 * yields an empty result.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.openapi.vfs.findPsiFile
import com.intellij.refactoring.rename.api.RenameUsage
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters
import com.intellij.refactoring.rename.api.RenameUsageSearcher
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange

class LinkedEditingRangeRenamerQueryFactory : RenameUsageSearcher {
    override fun collectImmediateResults(parameters: RenameUsageSearchParameters): Collection<RenameUsage> {
        ThreadingAssertions.assertReadAccess()
        val target = parameters.target
        if (target !is LinkedEditingRangeTarget) return emptyList()
        val configuration =
            target.configurationId.find(parameters.project)
                ?: return emptyList()
        val psiFile = configuration.findFile(target.sourceFileUri)?.findPsiFile(configuration.project)
            ?: return emptyList()
        val document = psiFile.fileDocument
        // Each range becomes one usage in the same file, in the response's order, converted with
        // the configuration's position encoding.
        return target.linkedRangesResponse.ranges.map { range ->
            val textRange = configuration.positionEncoding.rangeToTextRange(document, range)
            LinkedEditingRenameUsage(psiFile, textRange)
        }
    }
}
