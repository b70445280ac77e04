/*
 * A predicate that matches any read request whose id equals the captured request's id.
 */
package fleet.workspace.lsp

internal class ReadRequestIdMatcher(private val request: LspLanguageClient.ReadRequest) : (LspLanguageClient.ReadRequest) -> Boolean {
    override fun invoke(other: LspLanguageClient.ReadRequest): Boolean {
        return other.id == request.id
    }
}
