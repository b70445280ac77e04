/*
 * Turns each progress snapshot into the list that subscribers receive, ordered by starting time
 * with the oldest first, and reports every entry as running with an empty string as its fourth
 * argument.
 */
package fleet.workspace.lsp

import fleet.api.BackendProgress
import fleet.api.BackendProgressState
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressUpdatesCollector(
  private val downstream: FlowCollector<List<BackendProgress>>,
) : FlowCollector<ProgressesData> {
  override suspend fun emit(value: ProgressesData) {
    downstream.emit(
      value.progresses.values
        .sortedBy { it.startingTime }
        .map {
          BackendProgress(
            it.progressId,
            it.title,
            it.message,
            "",
            BackendProgressState.RUNNING,
            false,
            it.cancellable,
            it.percentage,
          )
        })
  }
}
