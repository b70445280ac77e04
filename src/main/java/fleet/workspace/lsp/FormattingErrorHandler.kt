package fleet.workspace.lsp

import org.eclipse.lsp4j.jsonrpc.messages.ResponseError

/**
 * Fixes the method name so callers pass only the error.
 */
internal class FormattingErrorHandler(
  private val onResponseError: suspend (method: String, error: ResponseError) -> Unit,
) {

  // Reports the error under the "formatting" request name.
  suspend operator fun invoke(error: ResponseError) {
    onResponseError("formatting", error)
  }

}
