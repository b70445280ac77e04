/*
 * Holds code lens params and, when invoked with a launcher, requests code lenses from the remote
 * server's text document service.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class CodeLensCall(private val params: CodeLensParams) : (Launcher<out LanguageServer>) -> CompletableFuture<List<CodeLens>> {
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<List<CodeLens>> {
    // The proxy's future is returned unchanged.
    return launcher.remoteProxy.textDocumentService.codeLens(params)
  }
}
