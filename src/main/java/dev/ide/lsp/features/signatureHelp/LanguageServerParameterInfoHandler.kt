/*
 * Feeds Parameter Info from the first server of a file that supports signature help.
 * findElementForParameterInfo builds an owner element, sends the request at the caret offset,
 * stores the response on the owner and hands its signatures to the context as the items to show.
 * showParameterInfo anchors the hint at the owner's offset. updateUI later reads the stored
 * response back from the owner to find which part of each signature label to highlight.
 */
package dev.ide.lsp.features.signatureHelp

import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SignatureInformation

/** Parameter Info from `textDocument/signatureHelp`: the signatures at the caret, with the active parameter highlighted. */
class LanguageServerParameterInfoHandler :
    ParameterInfoHandler<LanguageServerParameterInfoHandler.SignatureHelpFakeOwnerPsiElement, SignatureInformation> {

    override fun findElementForParameterInfo(context: CreateParameterInfoContext): SignatureHelpFakeOwnerPsiElement? {
        val file = context.file.virtualFile ?: return null
        // Only the first matching server is asked; any others that also support signature help are
        // not consulted.
        val configuration = LanguageServerManager.getInstance(context.file.project)
            .findServerConfigurations { it.isSupported(file, ServerFeatures.TextDocument.signatureHelp, null) }
            .firstOrNull() ?: return null
        val owner = runBlockingCancellable(ReadActionOwnerLambda(this, context))
        val params = SignatureHelpParams(
            DocumentUris.asIdentifier(configuration.uriFromClient(file)),
            configuration.positionEncoding.offsetToPosition(context.editor.document, context.offset),
        )
        val signatureHelp = runBlockingCancellable { configuration.sendRequestAsync(SignatureHelpLambda(params)) }
        // With no response or an empty signatures list, null is returned and no hint appears.
        if (signatureHelp == null || signatureHelp.signatures.isNullOrEmpty()) return null
        owner.signatureHelp = signatureHelp
        context.itemsToShow = signatureHelp.signatures.toTypedArray()
        return owner
    }

    override fun showParameterInfo(element: SignatureHelpFakeOwnerPsiElement, context: CreateParameterInfoContext) {
        context.showHint(element, element.textOffset, this)
    }

    override fun updateUI(p: SignatureInformation, context: ParameterInfoUIContext) {
        val signatureHelp = (context.parameterOwner as SignatureHelpFakeOwnerPsiElement).signatureHelp
        // The active parameter comes from the signature itself first, then from the response as a
        // whole, and otherwise defaults to the first parameter. An index past the parameter list
        // gives no label and therefore no highlight.
        val label = p.parameters?.getOrNull(p.activeParameter ?: signatureHelp?.activeParameter ?: 0)?.label
        // A string label is searched for in the signature label text, while a pair label already
        // gives start and end offsets into it. Example: in the signature label f(a, b), string
        // parameter b gives start 5 and end 6.
        val start = when {
            label == null -> -1
            label.isLeft -> p.label.indexOf(label.left)
            else -> label.right.first
        }
        val end = when {
            // Both bounds stay at -1 when there is nothing to highlight or when the string label
            // does not occur in the signature label.
            label == null || start < 0 -> -1
            label.isLeft -> start + label.left.length
            else -> label.right.second
        }
        // The item is shown neither disabled nor struck out, on the default parameter background.
        context.setupUIComponentPresentation(p.label, start, end, false, false, false, context.defaultParameterColor)
    }

    fun createFakeOwnerElement(editor: Editor, file: PsiFile, offset: Int, signatureHelp: SignatureHelp?) =
        SignatureHelpFakeOwnerPsiElement(file, offset, signatureHelp)

    /** Stands for the call at [offset] of [file], whose signatures the server gave. */
    class SignatureHelpFakeOwnerPsiElement(private val file: PsiFile, private val offset: Int, var signatureHelp: SignatureHelp?) :
        UserDataHolderBase(), PsiElement {
        override fun getProject(): Project = file.project
        override fun getContainingFile(): PsiFile = file
        // An empty range at the offset places the element at that single position.
        override fun getTextRange(): TextRange = TextRange(offset, offset)
    }
}
