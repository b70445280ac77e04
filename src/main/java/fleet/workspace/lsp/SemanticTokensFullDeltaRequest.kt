/*
 * Defers a semantic-tokens delta request until it is invoked with a launcher, then forwards the
 * captured parameters, which name an earlier result, to the server's text document service.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class SemanticTokensFullDeltaRequest(private val params: SemanticTokensDeltaParams) : (Launcher<out LanguageServer>) -> CompletableFuture<Either<SemanticTokens, SemanticTokensDelta>> {
    /**
     * The server may reply with a full SemanticTokens set or with a SemanticTokensDelta of edits
     * against the earlier result, so callers must handle both sides.
     */
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Either<SemanticTokens, SemanticTokensDelta>> {
        return launcher.remoteProxy.textDocumentService.semanticTokensFullDelta(params)
    }
}
