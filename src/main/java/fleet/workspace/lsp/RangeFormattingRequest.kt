/*
 * Captures range-formatting parameters. Invoking it with a launcher sends them through the remote
 * proxy's text document service and returns the future list of edits that would format only that
 * range.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class RangeFormattingRequest(private val params: DocumentRangeFormattingParams) : (Launcher<out LanguageServer>) -> CompletableFuture<List<TextEdit>> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<List<TextEdit>> {
        return launcher.remoteProxy.textDocumentService.rangeFormatting(params)
    }
}
