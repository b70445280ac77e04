/*
 * Holds completion params and, when invoked with a launcher, asks the remote server's text
 * document service for completions.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class CompletionCall(private val params: CompletionParams) : (Launcher<out LanguageServer>) -> CompletableFuture<Either<List<CompletionItem>, CompletionList>> {
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Either<List<CompletionItem>, CompletionList>> {
    // Callers must handle both result shapes: a plain item list or a CompletionList.
    return launcher.remoteProxy.textDocumentService.completion(params)
  }
}
