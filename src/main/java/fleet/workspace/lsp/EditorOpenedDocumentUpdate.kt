/*
 * Adds an editor's id to a document state's editor set and logs the opening at debug level.
 */
package fleet.workspace.lsp

import fleet.api.workspace.CodeInsightEditor
import fleet.util.logging.logger

private val logger = logger<EditorOpenedDocumentUpdate>()

internal class EditorOpenedDocumentUpdate(private val editor: CodeInsightEditor) : (DocumentState?) -> DocumentState? {
    override fun invoke(documentState: DocumentState?): DocumentState? {
        logger.debug {
            "Document ${editor.documentId.id} opened editor ${editor.id}"
        }
        // A null state yields null, so no document state is created here for the editor.
        return documentState?.let {
            it.copy(editors = it.editors.add(editor.id))
        }
    }
}
