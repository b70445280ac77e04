package fleet.workspace.lsp

/**
 * Forwards each LSP trace message to logger at trace level.
 */
private object LspTraceLoggerDefault : (String) -> Unit {
  override fun invoke(message: String) {
    logger.trace(message)
  }
}
