/*
 * Holds document symbol params and, when invoked with a launcher, asks the remote server's text
 * document service for the document's symbols.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class DocumentSymbolCall(private val params: DocumentSymbolParams) : (Launcher<out LanguageServer>) -> CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> {
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> {
    // Each entry is either a flat SymbolInformation or a DocumentSymbol, so callers must handle
    // both.
    return launcher.remoteProxy.textDocumentService.documentSymbol(params)
  }
}
