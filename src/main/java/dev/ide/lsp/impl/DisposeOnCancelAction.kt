/*
 * Disposes a shared disposable when the coroutine that called run is cancelled.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.awaitCancellation

internal class DisposeOnCancelAction(
    private val disposableRef: AtomicReference<Disposable?>,
) {
    // Suspends until cancelled, then disposes the held disposable exactly once.
    suspend fun run() {
        try {
            awaitCancellation()
        } finally {
            // getAndSet(null) empties the reference atomically, so another holder of the same
            // reference sees null and skips disposal.
            disposableRef.getAndSet(null)?.let(Disposer::dispose)
        }
    }
}
