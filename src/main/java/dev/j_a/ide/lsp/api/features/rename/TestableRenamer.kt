package dev.j_a.ide.lsp.api.features.rename

/** A renamer that tests can run with a given new name, without the dialog. */
interface TestableRenamer {
    /**
     * The rename uses newName exactly as given; nothing asks the user for it.
     */
    fun performRename(newName: String)
}
