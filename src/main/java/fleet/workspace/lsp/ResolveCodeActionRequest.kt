/*
 * Sends an already-received code action back to the server to be resolved when invoked with a
 * launcher. The returned future yields the filled-in CodeAction.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class ResolveCodeActionRequest(
    private val params: CodeAction,
) : (Launcher<out LanguageServer>) -> CompletableFuture<CodeAction> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<CodeAction> =
        launcher.remoteProxy.textDocumentService.resolveCodeAction(params)
}
