// Stand-in for the host's document service.
package fleet.common

class DocumentService private constructor() {
  companion object {
    private val workspace = DocumentService()

    fun workspaceDocumentService(): DocumentService = workspace
  }
}
