/*
 * Forwards each message string it is given to the logger at trace level.
 */
package fleet.workspace.lsp

import fleet.util.logging.logger

private val logger = logger<LspTraceLoggerDefault>()

internal object LspTraceLoggerDefault : (String) -> Unit {
  override fun invoke(message: String) {
    logger.trace(message)
  }
}
