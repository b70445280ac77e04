/*
 * Turns resolved code lenses into a document-state transform that replaces the code lenses in a
 * state.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.CodeLens

internal class CodeLensDocumentUpdate(
    private val resolvedCodeLenses: List<CodeLens>,
    private val document: DocumentState,
) : (DocumentState?) -> DocumentState? {
    /**
     * The timestamp comes from the captured document, not from the incoming state. A null state
     * stays null.
     */
    override fun invoke(state: DocumentState?): DocumentState? = state?.copy(
        codeLenses = ListDocumentMarkupState(
            items = resolvedCodeLenses,
            documentTimestamp = document.documentTimestamp,
        )
    )
}
