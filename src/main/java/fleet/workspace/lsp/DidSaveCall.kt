/*
 * Sends stored save params as a didSave notification to the remote server's text document service,
 * and the call returns nothing.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class DidSaveCall(private val params: DidSaveTextDocumentParams) : (Launcher<out LanguageServer>) -> Unit {
  override fun invoke(launcher: Launcher<out LanguageServer>) {
    launcher.remoteProxy.textDocumentService.didSave(params)
  }
}
