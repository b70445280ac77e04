/*
 * Forwards stored document change params as a didChange notification to the remote server,
 * returning nothing because notifications get no reply.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class DidChangeCall(private val params: DidChangeTextDocumentParams) : (Launcher<out LanguageServer>) -> Unit {
  override fun invoke(launcher: Launcher<out LanguageServer>) {
    launcher.remoteProxy.textDocumentService.didChange(params)
  }
}
