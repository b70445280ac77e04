/*
 * Sends stored close params as a didClose notification to the remote server's text document
 * service, and the call returns nothing.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class DidCloseCall(private val params: DidCloseTextDocumentParams) : (Launcher<out LanguageServer>) -> Unit {
  override fun invoke(launcher: Launcher<out LanguageServer>) {
    launcher.remoteProxy.textDocumentService.didClose(params)
  }
}
