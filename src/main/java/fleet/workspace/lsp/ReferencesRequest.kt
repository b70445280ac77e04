/*
 * Keeps find-references parameters until invoked with a launcher. It then sends them to the remote
 * server's text document service and hands back the unawaited future list of locations.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class ReferencesRequest(private val params: ReferenceParams) : (Launcher<out LanguageServer>) -> CompletableFuture<List<Location>> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<List<Location>> {
        return launcher.remoteProxy.textDocumentService.references(params)
    }
}
