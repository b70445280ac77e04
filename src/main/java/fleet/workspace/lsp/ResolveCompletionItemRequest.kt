/*
 * Keeps a completion item until invoked with a launcher, then returns it to the server's text
 * document service for resolution. The future yields the item with its details filled in.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class ResolveCompletionItemRequest(
    private val params: CompletionItem,
) : (Launcher<out LanguageServer>) -> CompletableFuture<CompletionItem> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<CompletionItem> =
        launcher.remoteProxy.textDocumentService.resolveCompletionItem(params)
}
