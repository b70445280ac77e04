/*
 * Holds a code lens and, when invoked with a launcher, asks the remote server to resolve it. The
 * future yields the completed CodeLens without blocking the caller.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class ResolveCodeLensRequest(private val codeLens: CodeLens) : (Launcher<out LanguageServer>) -> CompletableFuture<CodeLens> {
    override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<CodeLens> {
        return launcher.remoteProxy.textDocumentService.resolveCodeLens(codeLens)
    }
}
