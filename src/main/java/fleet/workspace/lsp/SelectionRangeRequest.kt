/*
 * Captures selection-range parameters. Invoking it with a launcher sends them through the remote
 * proxy's text document service and returns the future list of selection ranges, one per requested
 * position.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class SelectionRangeRequest(private val params: SelectionRangeParams) : (Launcher<out LanguageServer>) -> CompletableFuture<List<SelectionRange>> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<List<SelectionRange>> {
        return launcher.remoteProxy.textDocumentService.selectionRange(params)
    }
}
