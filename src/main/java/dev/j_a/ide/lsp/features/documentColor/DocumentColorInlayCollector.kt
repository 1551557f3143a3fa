/*
 * Collects document colors for a file from every language server configuration that supports the
 * feature and shows them as inlay swatches. A click on a swatch opens a color picker, and the
 * picked color is written back into the document. collect blocks, cancellably, while
 * CollectDocumentColorInlays fills the sink, and it passes this collector along with the project
 * and editor. A click moves to the UI thread to open the chooser. When the chooser closes, the
 * last picked color is turned into an edit using a ColorPresentation request sent in the server's
 * coroutine scope.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.picker.ColorListener
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientDocumentColorSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import java.awt.Color
import java.awt.event.MouseEvent
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.TextDocumentIdentifier

class DocumentColorInlayCollector(editor: Editor) : FactoryInlayHintsCollector(editor) {
  override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
    // Non-file elements return true so traversal goes on, and all colors are gathered once, at
    // file level.
    if (element !is PsiFile) return true

    val project = editor.project ?: element.project
    val file = element.virtualFile ?: return false
    val document = element.viewProvider.document ?: return false

    // Do we have any color server for this file?
    val serverConfigs =
        LanguageServerManager.getInstance(project).findServerConfigurations {
          it.isSupported(
              file,
              ServerFeatures.TextDocument.documentColor,
              ClientFeatures.TextDocument.documentColor,
          )
        }
    if (serverConfigs.isEmpty()) return false

    val colorWidth = factory.textSpacePlaceholder(0, true).height
    // Vertical offset that centers the swatch in an editor line. For example, line height 18 and
    // swatch 12 give (18 - 12) / 2.0 = 3.
    val byCenter = ((editor.lineHeight - colorWidth) / 2.0).toInt()

    // Holds this collect call until every server's colors are in the sink, while still honoring
    // cancellation of the inlay pass.
    runBlockingCancellable(
        CollectDocumentColorInlays(
            serverConfigs,
            file,
            document,
            sink,
            colorWidth,
            byCenter,
            this,
            project,
            editor,
        )
    )

    // Returning false after the file is handled stops traversal into its children.
    return false
  }

  internal fun handleColorInlayClick(
      project: Project,
      serverId: String,
      colorSupport: ClientDocumentColorSupport,
      editor: Editor,
      event: MouseEvent,
      documentIdentifier: TextDocumentIdentifier,
      originalColor: ColorInformation,
  ) {
    // A disposed project cannot host the popup, so the click is ignored. Otherwise the chooser
    // opens later on the event dispatch thread.
    if (project.isDisposed) return
    ApplicationManager.getApplication().invokeLater(
        { showColorChooser(project, originalColor, event, colorSupport, editor, serverId, documentIdentifier) },
        ModalityState.defaultModalityState(),
    )
  }

  private fun applyPickedColor(
      project: Project,
      editor: Editor,
      serverId: String,
      support: ClientDocumentColorSupport,
      colorInformation: ColorInformation,
      identifier: TextDocumentIdentifier,
      newColor: Color,
  ) {
    // The configuration is looked up again by id. If none matches any more, the picked color is
    // dropped.
    val config = LanguageServerManager.getInstance(project).findServerConfiguration(LanguageServerConfigurationId(serverId))
    config
        ?: return

    // The request runs in the server's coroutine scope, so the popup's close callback does not
    // wait for the response.
    config.server.serverScope.launch {
      val result = config.sendRequestAsync(ColorPresentationRequest(identifier, newColor, colorInformation))
      editor.document.applyEdits(
          support,
          {
            // The first presentation's edit has its text replaced by the picked color formatted
            // via asHex for this support setting. With no presentation or no edit, the lambda
            // yields null.
            result.firstOrNull()?.textEdit?.newText = newColor.asHex(support)
            result.firstOrNull()?.textEdit
          },
          ::showToast,
      )
    }
  }

  private fun showColorChooser(
      project: Project,
      colorInformation: ColorInformation,
      event: MouseEvent,
      support: ClientDocumentColorSupport,
      editor: Editor,
      serverId: String,
      identifier: TextDocumentIdentifier,
  ) {
    // Holds the last color the listener reported. It stays null if nothing was picked, and then no
    // edit is made.
    var newColor: Color? = null
    colorChooserService()
        .showPopup(
            project,
            colorInformation.color.asJavaColor(),
            ColorListener { selectedColor, _ -> newColor = selectedColor },
            RelativePoint(event),
            support.showAlpha,
        ) {
          // Runs when the popup closes and reads newColor as it stands at that moment.
          onColorChooserClosed(newColor, project, editor, serverId, support, colorInformation, identifier)
        }
  }

  private fun onColorChooserClosed(
      newColor: Color?,
      project: Project,
      editor: Editor,
      serverId: String,
      support: ClientDocumentColorSupport,
      colorInformation: ColorInformation,
      identifier: TextDocumentIdentifier,
  ) {
    if (newColor != null) {
      applyPickedColor(project, editor, serverId, support, colorInformation, identifier, newColor)
    }
  }
}
