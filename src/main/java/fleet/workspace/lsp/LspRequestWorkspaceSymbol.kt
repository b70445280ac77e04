/*
 * Packages a workspace symbol search as a function of a launcher, holding the query parameters
 * until a server is supplied.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class LspRequestWorkspaceSymbol(
  private val params: WorkspaceSymbolParams,
) : (Launcher<out LanguageServer>) -> CompletableFuture<Either<List<out SymbolInformation>,List<out WorkspaceSymbol>>> {
  /**
   * Which side of the Either is filled depends on the server's reply, so callers must handle both.
   */
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Either<List<out SymbolInformation>, List<out WorkspaceSymbol>>> =
    launcher.remoteProxy.workspaceService.symbol(params)
}
