/*
 * Tells the remote server's workspace service about created files using the stored params, and as
 * a notification it returns nothing.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class DidCreateFilesCall(private val params: CreateFilesParams) : (Launcher<out LanguageServer>) -> Unit {
  override fun invoke(launcher: Launcher<out LanguageServer>) {
    launcher.remoteProxy.workspaceService.didCreateFiles(params)
  }
}
