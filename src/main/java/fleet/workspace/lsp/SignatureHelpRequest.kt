/*
 * Holds signature-help parameters. When invoked with a launcher, it forwards them through the
 * remote proxy's text document service and returns the pending future of signature help for that
 * position.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class SignatureHelpRequest(private val params: SignatureHelpParams) : (Launcher<out LanguageServer>) -> CompletableFuture<SignatureHelp> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<SignatureHelp> {
        return launcher.remoteProxy.textDocumentService.signatureHelp(params)
    }
}
