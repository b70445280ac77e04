/*
 * A document-state transform that applies a semantic-token delta to the token state, using the
 * captured document's timestamp.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.SemanticTokensDelta

internal class SemanticTokensDeltaUpdate(
    val tokenState: SemanticTokenState,
    val response: Any,
    val document: DocumentState,
) : (DocumentState?) -> DocumentState? {
    /**
     * The response must be a SemanticTokensDelta, or the cast throws.
     */
    override fun invoke(state: DocumentState?): DocumentState? = state?.copy(
        semanticTokens = tokenState.updateDelta(response as SemanticTokensDelta, document.documentTimestamp)

    )
}
