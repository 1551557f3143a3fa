package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce

// Collects the manager's events, waiting until no new event arrived for three seconds.
@OptIn(FlowPreview::class)
internal fun debouncedCollectTask(manager: LanguageServerManagerImpl): suspend CoroutineScope.() -> Unit = {
    manager.eventFlow.debounce(3000L).collect(EventFlowCollector(manager))
}
