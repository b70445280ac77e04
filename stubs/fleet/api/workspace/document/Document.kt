// Stand-in for the host's document types.
package fleet.api.workspace.document

import andel.operation.Operation

/** The id is also the language id that a server is told. */
data class MediaType(val id: String)

data class VersionedOperation(val timestamp: Int, val operation: Operation)
