/*
 * Holds hover params and, when invoked with a launcher, asks the remote server's text document
 * service for hover information.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class HoverCall(private val params: HoverParams) : (Launcher<out LanguageServer>) -> CompletableFuture<Hover?> {
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Hover?> {
    // The hover result may be null.
    return launcher.remoteProxy.textDocumentService.hover(params)
  }
}
