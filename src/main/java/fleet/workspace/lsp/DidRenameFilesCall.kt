/*
 * Tells the remote server's workspace service about renamed files using the stored params, and as
 * a notification it returns nothing.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class DidRenameFilesCall(private val params: RenameFilesParams) : (Launcher<out LanguageServer>) -> Unit {
  override fun invoke(launcher: Launcher<out LanguageServer>) {
    launcher.remoteProxy.workspaceService.didRenameFiles(params)
  }
}
