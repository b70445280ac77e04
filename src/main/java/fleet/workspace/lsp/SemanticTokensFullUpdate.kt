/*
 * A document-state transform that replaces semantic tokens from a full response, using the
 * captured document's timestamp.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.SemanticTokens

internal class SemanticTokensFullUpdate(
    val tokenState: SemanticTokenState,
    val response: Any,
    val document: DocumentState,
) : (DocumentState?) -> DocumentState? {
    /**
     * The response must be a SemanticTokens, or the cast throws.
     */
    override fun invoke(state: DocumentState?): DocumentState? = state?.copy(
        semanticTokens = tokenState.updateFull(response as SemanticTokens, document.documentTimestamp)
    )
}
