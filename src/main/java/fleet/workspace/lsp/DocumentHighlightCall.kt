/*
 * Holds highlight params and, when invoked with a launcher, asks the remote server's text document
 * service for document highlights.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class DocumentHighlightCall(private val params: DocumentHighlightParams) : (Launcher<out LanguageServer>) -> CompletableFuture<List<DocumentHighlight>?> {
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<List<DocumentHighlight>?> {
    // The list type is nullable, so callers must expect a null result as well as an empty one.
    return launcher.remoteProxy.textDocumentService.documentHighlight(params)
  }
}
