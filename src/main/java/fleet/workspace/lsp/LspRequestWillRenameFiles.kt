/*
 * Packages a will-rename-files request as a function of a launcher, so its parameters are fixed
 * before any server is picked.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class LspRequestWillRenameFiles(
  private val params: RenameFilesParams,
) : (Launcher<out LanguageServer>) -> CompletableFuture<WorkspaceEdit> {
  /**
   * Returns the server's pending edit future directly, without waiting on it.
   */
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<WorkspaceEdit> =
    launcher.remoteProxy.workspaceService.willRenameFiles(params)
}
