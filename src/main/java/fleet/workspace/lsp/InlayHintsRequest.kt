/*
 * Captures inlay-hint parameters. When invoked with a launcher, it forwards them through the
 * remote proxy's text document service and returns the pending future of hints without waiting on
 * it.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class InlayHintsRequest(private val params: InlayHintParams) : (Launcher<out LanguageServer>) -> CompletableFuture<List<InlayHint>> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<List<InlayHint>> {
        return launcher.remoteProxy.textDocumentService.inlayHint(params)
    }
}
