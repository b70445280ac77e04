/*
 * Runs the coroutines for one connection to a language-server process. One restarts the server
 * after the initialize parameters change. One forwards the process's stderr lines to stderrBuffer.
 * One handles the process's exit and reconnects after an abnormal exit. The function suspends
 * until all three coroutines finish.
 */
package fleet.workspace.lsp

import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.api.exec.ExecApiProcess
import fleet.api.lines
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import fleet.util.logging.logger

private val logger = logger<LspLanguageClient>()

internal suspend fun LspLanguageClient.runConnection(roots: List<FileAddress>, process: ExecApiProcess): Job = coroutineScope {
  launch {
    // The query emits the initialize parameters again whenever they change. drop(1) skips the
    // first result, so only later changes restart the server. debounce(1000) merges changes that
    // come within one second of each other.
    matchesFlow(
      query {
        config.createInitializeParams(roots)
      }
    ).debounce(1000).drop(1).collect {
      logger.debug { "LSP Initialization options have changes, server will be restarted" }
      forceReconfigureRoots()
    }
  }
  launch {
    logger.debug { "Starting WATCH" }
    // Each line is offered to stderrBuffer with trySend, which does not suspend this collection.
    process.stderr.consumeAsFlow().lines().collect { line ->
      stderrBuffer.trySend(line)
      logger.trace { "LSP SERVER LOG: $line" }
    }
    logger.debug { "END WATCH" }
  }
  launch {
    val exitStatus = process.waitFor()
    logger.debug { "LSP process has exited with status code $exitStatus" }
    process.destroy(false)
    // An exit code of 0 ends this coroutine without a restart. Any other status is treated as a
    // crash.
    if (exitStatus == ExitStatus.ExitCode(0)) {
      return@launch
    }
    else {
      logger.debug { "LSP process exited abnormally. Restarting." }
      // need to reinitialise server if it crashes
      config.onConnectionClosedUnexpectedly()
      // Progress is cleared and the connection recreated while holding mutex, which the
      // unsynchronized getter relies on.
      mutex.withLock {
        progressReporter.clear()
        unsynchronizedGetOrCreateConnection()
      }
    }
  }
}
