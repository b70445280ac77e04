/*
 * Holds command params and, when invoked with a launcher, asks the remote server's workspace
 * service to run the command.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class ExecuteCommandCall(private val params: ExecuteCommandParams) : (Launcher<out LanguageServer>) -> CompletableFuture<Any?> {
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Any?> {
    // The result is untyped and may be null.
    return launcher.remoteProxy.workspaceService.executeCommand(params)
  }
}
