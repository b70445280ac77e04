/*
 * Holds on-type formatting parameters. When invoked with a launcher, it asks the remote language
 * server for the text edits that follow a typed character and returns that future without awaiting
 * it.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class OnTypeFormattingRequest(
    private val params: DocumentOnTypeFormattingParams
) : (Launcher<out LanguageServer>) -> CompletableFuture<List<TextEdit>> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<List<TextEdit>> =
        launcher.remoteProxy.textDocumentService.onTypeFormatting(params)
}
