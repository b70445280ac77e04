/*
 * Holds formatting params and, when invoked with a launcher, requests formatting edits from the
 * remote server's text document service.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class FormattingCall(private val params: DocumentFormattingParams) : (Launcher<out LanguageServer>) -> CompletableFuture<List<TextEdit>> {
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<List<TextEdit>> {
    // The proxy's future of edits is returned unchanged.
    return launcher.remoteProxy.textDocumentService.formatting(params)
  }
}
