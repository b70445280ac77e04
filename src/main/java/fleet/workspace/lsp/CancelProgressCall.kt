/*
 * Sends a stored work-done progress cancel notification through a launcher's remote proxy when
 * invoked.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class CancelProgressCall(private val params: WorkDoneProgressCancelParams) : (Launcher<out LanguageServer>) -> CompletableFuture<Unit> {
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Unit> {
    launcher.remoteProxy.cancelProgress(params)
    // No reply exists for this notification, so an already completed future is returned right
    // after sending.
    return CompletableFuture.completedFuture(Unit)
  }
}
