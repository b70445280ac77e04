/*
 * Captures parameters for a whole-document semantic tokens request. When invoked with a launcher,
 * it sends them through the remote proxy and returns the future of encoded tokens without awaiting
 * it.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class SemanticTokensFullRequest(private val params: SemanticTokensParams) : (Launcher<out LanguageServer>) -> CompletableFuture<SemanticTokens> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<SemanticTokens> {
        return launcher.remoteProxy.textDocumentService.semanticTokensFull(params)
    }
}
