/*
 * Unlike the text-document wrappers, this one routes through the remote proxy's workspace service.
 * When invoked with a launcher, it asks the server to resolve the stored workspace symbol.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class ResolveWorkspaceSymbolRequest(
    private val symbol: WorkspaceSymbol,
) : (Launcher<out LanguageServer>) -> CompletableFuture<WorkspaceSymbol> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<WorkspaceSymbol> {
        return launcher.remoteProxy.workspaceService.resolveWorkspaceSymbol(symbol)
    }
}
