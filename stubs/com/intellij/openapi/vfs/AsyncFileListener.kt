// Stand-in for the IntelliJ Platform async file listeners, asked to prepare for each batch of VFS events.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

fun interface AsyncFileListener {
    fun prepareChange(events: List<VFileEvent>): ChangeApplier?

    interface ChangeApplier {
        fun beforeVfsChange() {}
        fun afterVfsChange() {}
    }
}
