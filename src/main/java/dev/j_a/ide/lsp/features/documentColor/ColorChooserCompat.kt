/*
 * Gives the documentColor code access to the IDE's color chooser service instance.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.ui.ColorChooserService

internal fun colorChooserService() = ColorChooserService.getInstance()
