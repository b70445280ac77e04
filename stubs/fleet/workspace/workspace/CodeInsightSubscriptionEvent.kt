// Stand-in for the host's code-insight events, which the host sends to a language plugin.
package fleet.workspace.workspace

import andel.operation.Operation
import fleet.api.workspace.CodeInsightEditor
import fleet.common.document.DocumentEntity
import fleet.util.UID

data class ResetEvent(val documents: List<DocumentEntity>, val editors: List<CodeInsightEditor>)

sealed class CodeInsightSubscriptionEvent {
  data class Reset(val resetEvent: ResetEvent) : CodeInsightSubscriptionEvent()

  data class DocumentOpened(val document: DocumentEntity) : CodeInsightSubscriptionEvent()

  /** The document's text was changed by [operation]; [timestamp] is its new one. */
  data class DocumentChanged(val documentId: UID, val operation: Operation, val timestamp: Int) : CodeInsightSubscriptionEvent()

  data class DocumentSaved(val documentId: UID) : CodeInsightSubscriptionEvent()

  data class DocumentClosed(val documentId: UID) : CodeInsightSubscriptionEvent()

  data class EditorOpened(val editor: CodeInsightEditor) : CodeInsightSubscriptionEvent()
}
