/*
 * Wraps a go-to-implementation request as a function of a launcher. The parameters are captured
 * now and sent to the language server through the launcher's remote proxy only when the wrapper is
 * invoked.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class ImplementationRequest(
    private val params: ImplementationParams,
) : (Launcher<out LanguageServer>) -> CompletableFuture<Either<List<Location>, List<LocationLink>>> {
    /**
     * The server may answer with plain Location entries or with LocationLink entries, so callers
     * must check which side of the Either is set.
     */
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Either<List<Location>, List<LocationLink>>> =
        launcher.remoteProxy.textDocumentService.implementation(params)
}
