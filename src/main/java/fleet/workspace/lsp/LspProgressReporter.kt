/*
 * Tracks LSP work-done progress by token in one immutable snapshot held in a MutableStateFlow, and
 * publishes that snapshot as a list of backend progresses. Server notifications and local tasks
 * both go through updateProgress. A begin message adds an entry and a fresh BackendProgressId
 * mapping, a report amends the entry, and an end removes both. Local tasks wrap a block in begin
 * and end messages under a random token. Subscribers get each new snapshot through
 * ProgressUpdatesCollector, and callers can poll until no progress remains.
 */
package fleet.workspace.lsp

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.util.UID
import fleet.util.logging.logger
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.jsonrpc.messages.Either

private val logger = logger<LspProgressReporter>()

internal class LspProgressReporter(private val serverName: String) {
  // Holds two maps kept in step: idMapping from backend id to LSP token, and progresses from token
  // to state. Each change replaces the whole pair at once through update.
  private val progresses: MutableStateFlow<ProgressesData> =
    MutableStateFlow(ProgressesData(
      idMapping = persistentMapOf(),
      progresses = persistentMapOf()
    ))

  // Each collector gets the current snapshot first and then every later one, converted to a list.
  internal fun subscribeForProgressUpdates(): Flow<List<BackendProgress>> = flow {
    progresses.asStateFlow().collect(ProgressUpdatesCollector(this))
  }

  // Returns null once the progress has ended, or if it never began.
  internal fun getProgressToken(progressId: BackendProgressId): Either<String, Int>? = progresses.value.idMapping.get(progressId)

  class LocalProgressUpdater internal constructor(private val progressReporter: LspProgressReporter, private val token: String) {
    fun update(message: String, percentage: Int? = null) {
      progressReporter.updateLocalProgress(token, message, percentage)
    }
  }
  // The finally block sends the end message even if block throws or is cancelled, so a failed task
  // does not leave an entry that keeps isProgressActive true.
  internal suspend fun <T> withLocalProgress(progressName: String, block: suspend (LocalProgressUpdater) -> T): T {
    val token = UID.random().toString()
    val localProgress = LocalProgressUpdater(this, token)
    startLocalProgress(token, progressName)
    try {
      return block(localProgress)
    }
    finally {
      endLocalProgress(token)
    }
  }

  fun startLocalProgress(
    token: String,
    title: String,
  ) {
    // createProgress only logs, and the entry appears only when the begin message that follows is
    // processed.
    createProgress(WorkDoneProgressCreateParams().also { it.token = Either.forLeft(token) })
    updateProgress(ProgressParams().also {
      it.token = Either.forLeft(token)
      it.value = Either.forLeft(
        WorkDoneProgressBegin().apply {
          this.title = title
        }
      )
    })
  }

  fun updateLocalProgress(
    token: String,
    message: String,
    percentage: Int? = null,
  ) {
    updateProgress(ProgressParams().also {
      it.token = Either.forLeft(token)
      it.value = Either.forLeft(
        WorkDoneProgressReport().apply {
          this.message = message
          this.percentage = percentage
        })
    })
  }

  fun endLocalProgress(token: String) {
    updateProgress(ProgressParams().also {
      it.token = Either.forLeft(token)
      it.value = Either.forLeft(
        WorkDoneProgressEnd()
      )
    })
  }
  internal fun createProgress(params: WorkDoneProgressCreateParams) {
    val token = params.token
    if (logger.isDebugEnabled) {
      logger.debug("workDoneProgress created. Token: $token")
    }
  }

  // Drops with a warning any message whose value is not the left side. A begin for a token that is
  // already present replaces that token's state under a new id.
  internal fun updateProgress(params: ProgressParams) {
    val token = params.token
    if (!params.value.isLeft) {
      if (logger.isWarnEnabled) {
        logger.warn("Got progress update that is not identifiable: ${params.value}")
      }
      return
    }
    // update can run this lambda more than once under contention, so the starting time and id are
    // taken inside it, and only the values from the attempt that commits are kept.
    progresses.update { prevValue ->
      val lspMessage = params.value.left
      when (lspMessage) {
        is WorkDoneProgressBegin -> {
          if (logger.isDebugEnabled) {
            logger.debug("workDoneProgress begins. Token: $token")
          }
          val startingTime = System.currentTimeMillis()
          val progressId = BackendProgressId(UID.random())
          ProgressesData(
            idMapping = prevValue.idMapping.put(
              progressId,
              token
            ),
            progresses = prevValue.progresses.put(
              token,
              ProgressState(
                progressId = progressId,
                title = "${serverName}: " + (lspMessage.title ?: "loading…"),
                message = (lspMessage.message ?: lspMessage.title),
                cancellable = lspMessage.cancellable ?: false,
                percentage = percentageAsFraction(lspMessage.percentage),
                startingTime = startingTime,
              )
            )
          )
        }

        is WorkDoneProgressReport -> {
          if (logger.isTraceEnabled) {
            logger.trace("workDoneProgress report. Token: $token")
          }
          // A report for a token with no entry leaves the snapshot unchanged.
          val current = prevValue.progresses[token] ?: run {
            if (logger.isWarnEnabled) {
              logger.warn("Received a progress report for token $token which has not been created. Ignoring")
            }
            return@update prevValue
          }
          prevValue.copy(
            progresses = prevValue.progresses.put(
              key = token,
              current.copy(
                message = lspMessage.message ?: current.message,
                cancellable = lspMessage.cancellable ?: current.cancellable,
                percentage = percentageAsFraction(lspMessage.percentage),
              )
            )
          )
        }

        is WorkDoneProgressEnd -> {
          // An end for an unknown token also leaves the snapshot unchanged.
          val current = prevValue.progresses[token] ?: run {
            if (logger.isWarnEnabled) {
              logger.warn("Received a progress done for token $token which has not been created. Ignoring")
            }
            return@update prevValue
          }
          if (logger.isDebugEnabled) {
            logger.debug("workDoneProgress end. Token: $token")
          }
          prevValue.copy(
            idMapping = prevValue.idMapping.remove(current.progressId),
            progresses = prevValue.progresses.remove(token)
          )
        }

        else -> { prevValue }
      }
    }
  }

  // Checks every delayMs milliseconds and returns as soon as the lifetime entity no longer exists
  // or no progress is active.
  internal suspend fun waitUntilDone(lifetime: Entity, delayMs: Long = 100) {
    while (lifetime.exists() && isProgressActive()) {
      delay(delayMs)
    }
  }

  // Drops all progresses at once without end messages, so subscribers receive an empty list.
  internal fun clear() {
    progresses.update {
      ProgressesData(idMapping = persistentMapOf(), progresses = persistentMapOf())
    }
  }

  // Converts the LSP range 0–100 to a fraction, so 45 becomes 0.45, and null stays null.
  private fun percentageAsFraction(percentage: Int?): Double? = if (percentage != null) percentage / 100.0 else null

  internal fun isProgressActive(): Boolean = progresses.value.progresses.isNotEmpty()
}
