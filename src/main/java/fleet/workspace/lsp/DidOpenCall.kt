/*
 * Sends stored open params as a didOpen notification to the remote server's text document service,
 * and the call returns nothing.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class DidOpenCall(private val params: DidOpenTextDocumentParams) : (Launcher<out LanguageServer>) -> Unit {
  override fun invoke(launcher: Launcher<out LanguageServer>) {
    launcher.remoteProxy.textDocumentService.didOpen(params)
  }
}
