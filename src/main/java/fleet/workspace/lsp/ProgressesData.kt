package fleet.workspace.lsp

import fleet.api.BackendProgressId
import kotlinx.collections.immutable.PersistentMap
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** The active progresses by their server token, and the token of each progress id. */
internal data class ProgressesData(
  val idMapping: PersistentMap<BackendProgressId, Either<String, Int>>,
  val progresses: PersistentMap<Either<String, Int>, ProgressState>,
)

/** One active progress; [percentage] is a fraction of 1. */
internal data class ProgressState(
  val progressId: BackendProgressId,
  val title: String,
  val message: String?,
  val cancellable: Boolean,
  val percentage: Double?,
  val startingTime: Long,
)
