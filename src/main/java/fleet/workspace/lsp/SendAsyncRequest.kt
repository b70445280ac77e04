/*
 * Binds any launcher-taking request to a connection. The result is a no-argument call that reads
 * the connection's launcher when invoked.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.jsonrpc.Launcher

internal class SendAsyncRequest(
    private val request: (Launcher<out LanguageServer>) -> Any?,
    private val connection: LspConnection,
) : () -> CompletableFuture<*> {
    override fun invoke(): CompletableFuture<*> {
        // The cast throws if the request returns null or anything other than a future.
        return request.invoke(connection.launcher) as CompletableFuture<*>
    }
}
