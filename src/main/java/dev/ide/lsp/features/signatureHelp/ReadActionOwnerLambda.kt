/*
 * Builds the signature-help fake owner element as a suspending function of a coroutine scope, so
 * callers can run it as a coroutine. The handler call runs inside a read action, which lets it
 * read the editor and file safely.
 */
package dev.ide.lsp.features.signatureHelp

import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.openapi.application.readAction

import kotlinx.coroutines.CoroutineScope

/**
 * Creates the fake owner element for the context's editor, file and offset inside a read action.
 */
internal class ReadActionOwnerLambda(
    private val handler: LanguageServerParameterInfoHandler,
    private val context: CreateParameterInfoContext,
) : suspend (CoroutineScope) -> LanguageServerParameterInfoHandler.SignatureHelpFakeOwnerPsiElement {
    override suspend fun invoke(scope: CoroutineScope): LanguageServerParameterInfoHandler.SignatureHelpFakeOwnerPsiElement =
        readAction {
            // Editor, file and offset are read from the context only when invoked; the scope
            // argument is ignored and null fills the last argument.
            handler.createFakeOwnerElement(
                context.editor,
                context.file,
                context.offset,
                null,
            )
        }
}
