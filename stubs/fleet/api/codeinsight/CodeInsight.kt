// Stand-in for the host's code-insight types: edits across files and icons.
package fleet.api.codeinsight

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.workspace.document.VersionedOperation
import fleet.util.UID

data class GlobalDiff(
  val addedFiles: Map<FileAddress, String>,
  val removedFiles: Map<FileAddress, String>,
  val renamedFiles: Map<FileAddress, FileAddress>,
  val changedFiles: Map<FileAddress, Operation>,
  val changedDocuments: Map<UID, VersionedOperation>,
) {
  companion object {
    val empty = GlobalDiff(emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap())
  }
}

class ProtocolIcon {
  data class Id(val id: String)
}

object StandardProtocolIcons {
  val `enum` = ProtocolIcon.Id("enum")
  val constant = ProtocolIcon.Id("constant")
  val field = ProtocolIcon.Id("field")
  val `interface` = ProtocolIcon.Id("interface")
  val variable = ProtocolIcon.Id("variable")
  val parameter = ProtocolIcon.Id("parameter")
  val function = ProtocolIcon.Id("function")
  val method = ProtocolIcon.Id("method")
  val `class` = ProtocolIcon.Id("class")
  val record = ProtocolIcon.Id("record")
  val javaModule = ProtocolIcon.Id("javaModule")
}
