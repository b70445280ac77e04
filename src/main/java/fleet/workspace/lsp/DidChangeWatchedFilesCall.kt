/*
 * Sends stored watched-file change params to the remote server's workspace service as a
 * notification, returning nothing since no reply comes.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class DidChangeWatchedFilesCall(private val params: DidChangeWatchedFilesParams) : (Launcher<out LanguageServer>) -> Unit {
  override fun invoke(launcher: Launcher<out LanguageServer>) {
    launcher.remoteProxy.workspaceService.didChangeWatchedFiles(params)
  }
}
