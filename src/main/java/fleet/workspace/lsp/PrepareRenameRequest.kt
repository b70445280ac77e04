/*
 * Defers a prepare-rename check until it is invoked with a launcher, then forwards the captured
 * parameters to the server's text document service.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer

internal class PrepareRenameRequest(
    private val params: PrepareRenameParams,
) : (Launcher<out LanguageServer>) -> CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?> {
    /**
     * The future's value may be null; otherwise it is a bare Range, a PrepareRenameResult, or a
     * PrepareRenameDefaultBehavior, and callers must handle every case.
     */
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?> {
        return launcher.remoteProxy.textDocumentService.prepareRename(params)
    }
}
