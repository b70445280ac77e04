/*
 * Turns resolved inlay hints into a document-state transform that replaces the inlay hints in a
 * state.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.InlayHint

internal class InlayHintDocumentUpdate(
    private val resolvedInlayHints: List<InlayHint>,
    private val document: DocumentState,
) : (DocumentState?) -> DocumentState? {
    /**
     * The timestamp comes from the captured document, not from the incoming state. A null state
     * stays null.
     */
    override fun invoke(state: DocumentState?): DocumentState? = state?.copy(
        inlayHints = ListDocumentMarkupState(
            items = resolvedInlayHints,
            documentTimestamp = document.documentTimestamp,
        )
    )
}
