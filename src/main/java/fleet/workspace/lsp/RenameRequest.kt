/*
 * Captures rename parameters and, on invocation with a launcher, asks the remote server for the
 * resulting workspace edit. The future's value is nullable, so callers must handle a missing edit.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class RenameRequest(private val params: RenameParams) : (Launcher<out LanguageServer>) -> CompletableFuture<WorkspaceEdit?> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<WorkspaceEdit?> {
        return launcher.remoteProxy.textDocumentService.rename(params)
    }
}
