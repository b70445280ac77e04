// Stand-in for the host's workspace types: editors and where a document lives.
package fleet.api.workspace

import fleet.api.FileAddress
import fleet.util.UID

data class DocumentId(val id: UID)

data class CodeInsightEditor(val id: UID, val documentId: DocumentId)

data class DocumentLocation(val fileAddress: FileAddress)
