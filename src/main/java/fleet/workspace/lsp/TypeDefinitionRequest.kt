/*
 * Wraps a go-to-type-definition request as a function of a launcher. The captured parameters are
 * sent through the remote proxy's text document service only when the wrapper is invoked.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class TypeDefinitionRequest(
    private val params: TypeDefinitionParams,
) : (Launcher<out LanguageServer>) -> CompletableFuture<Either<List<Location>, List<LocationLink>>> {
    /**
     * The reply is either plain Location entries or LocationLink entries, so callers must check
     * which side of the Either is present.
     */
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Either<List<Location>, List<LocationLink>>> =
        launcher.remoteProxy.textDocumentService.typeDefinition(params)
}
