/*
 * Adapts a usage search to the platform's Query interface. findAll blocks on findUsages, and
 * forEach and findFirst build on it, so the whole search finishes before any usage reaches a
 * processor.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.openapi.application.ReadActionProcessor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.util.CommonProcessors
import com.intellij.util.Processor
import com.intellij.util.Query
import com.intellij.util.concurrency.ThreadingAssertions

data class LanguageServerUsagesQuery(
    val searchParameters: UsageSearchParameters
) : Query<Usage> {

  override fun findAll(): Collection<Usage> {
    // Blocking waits for findUsages, so calling this on the UI thread is rejected.
    ThreadingAssertions.assertBackgroundThread()
    return runBlockingCancellable {
      findUsages(searchParameters)
    }
  }

  override fun findFirst(): Usage? {
    // The processor stops iteration after storing the first usage.
    val processor = CommonProcessors.FindFirstProcessor<Usage>()
    forEach(processor)
    return processor.foundValue
  }

  override fun forEach(consumer: Processor<in Usage>): Boolean {
    // Each usage is processed inside a read action; all stops at the first false, which forEach
    // returns.
    return ReadActionProcessor.wrapInReadAction(consumer).let { wrapped ->
      findAll().all { wrapped.process(it) }
    }
  }

  override fun toString(): String = buildString {
    append("")
    append(searchParameters)
  }
}
