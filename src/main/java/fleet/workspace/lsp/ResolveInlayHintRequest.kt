/*
 * Sends a stored inlay hint to the server for resolution when invoked with a launcher. The
 * future's value is nullable, so callers must allow for no resolved hint.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class ResolveInlayHintRequest(
    private val inlayHint: InlayHint,
) : (Launcher<out LanguageServer>) -> CompletableFuture<InlayHint?> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<InlayHint?> =
        launcher.remoteProxy.textDocumentService.resolveInlayHint(inlayHint)
}
