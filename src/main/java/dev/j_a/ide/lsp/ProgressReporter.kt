package dev.j_a.ide.lsp

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows the work-done progress a server reports as IDE progress indicators, one per token. Cancelling a
 * cancellable indicator calls [onCancel] with its token.
 */
class ProgressReporter(private val project: Project, private val onCancel: (Either<String, Int>) -> Unit) {
    private val indicators = ConcurrentHashMap<Either<String, Int>, ProgressIndicator>()

    /** The indicator of a progress is made when the progress begins. */
    fun createProgress(token: Either<String, Int>) {}

    fun beginProgress(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        val indicator = object : ProgressIndicator(title, cancellable) {
            override fun cancel() {
                // Cancelling again, or cancelling a non-cancellable indicator, does nothing, so
                // onCancel runs at most once per indicator.
                if (!isCancellable || isCanceled) return
                super.cancel()
                onCancel(token)
            }
        }
        // A begin that reuses a live token stops the old indicator.
        indicators.put(token, indicator)?.stop()
        indicator.start()
        update(indicator, message, percentage)
    }

    fun reportProgress(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        indicators[token]?.let { update(it, message, percentage) }
    }

    fun endProgress(token: Either<String, Int>, message: String?) {
        // Removed before stopping, so later reports for the token are ignored.
        indicators.remove(token)?.apply {
            if (message != null) text = message
            stop()
        }
    }

    /** The server withdrew its request to create the progress. */
    fun cancel(token: Either<String, Int>) {
        indicators.remove(token)?.stop()
    }

    fun dispose() {
        indicators.values.forEach { it.stop() }
        indicators.clear()
    }

    private fun update(indicator: ProgressIndicator, message: String?, percentage: Int?) {
        // The server sends 0 to 100, e.g. 40 becomes a fraction of 0.4.
        if (percentage != null) indicator.fraction = percentage / 100.0
        if (message != null) indicator.text = message
    }
}
