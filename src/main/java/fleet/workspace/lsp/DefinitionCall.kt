/*
 * Holds definition params and, when invoked with a launcher, asks the remote server's text
 * document service where a symbol is defined.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class DefinitionCall(private val params: DefinitionParams) : (Launcher<out LanguageServer>) -> CompletableFuture<Either<List<Location>, List<LocationLink>>> {
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Either<List<Location>, List<LocationLink>>> {
    // The result arrives either as plain Locations or as LocationLinks, so callers must handle
    // both.
    return launcher.remoteProxy.textDocumentService.definition(params)
  }
}
