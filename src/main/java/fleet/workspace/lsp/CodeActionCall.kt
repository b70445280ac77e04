/*
 * Holds code action params and, when invoked with a launcher, forwards them to the remote server's
 * text document service.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class CodeActionCall(private val params: CodeActionParams) : (Launcher<out LanguageServer>) -> CompletableFuture<List<Either<Command, CodeAction>>> {
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<List<Either<Command, CodeAction>>> {
    // The server's future is returned as is, and each entry is either a bare Command or a full
    // CodeAction.
    return launcher.remoteProxy.textDocumentService.codeAction(params)
  }
}
