package fleet.workspace.lsp

import andel.text.Text
import fleet.protocol.run.RunTask
import fleet.util.UID
import kotlinx.collections.immutable.PersistentSet
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta

/**
 * The client's view of an open document: the text and timestamp last sent to the server, and the
 * markup that the server gave for it.
 */
internal data class DocumentState(
  val id: UID,
  val uri: String,
  val text: Text,
  val documentTimestamp: Int,
  val editors: PersistentSet<UID>,
  val codeLenses: ListDocumentMarkupState<CodeLens>?,
  val inlayHints: ListDocumentMarkupState<InlayHint>?,
  val semanticTokens: SemanticTokenState?,
  val runConfigurations: Map<Position, RunTask>,
)

/** Markup items as the server gave them for the document's [documentTimestamp]. */
internal data class ListDocumentMarkupState<T>(val items: List<T>, val documentTimestamp: Int)

internal data class SemanticTokenState(val resultId: String?, val data: List<Int>, val documentTimestamp: Int) {
  fun updateFull(tokens: SemanticTokens, documentTimestamp: Int): SemanticTokenState =
    SemanticTokenState(tokens.resultId, tokens.data, documentTimestamp)

  /** Applies the delta's edits, each given against the data held, from the last one back. */
  fun updateDelta(delta: SemanticTokensDelta, documentTimestamp: Int): SemanticTokenState {
    val result = data.toMutableList()
    delta.edits.sortedByDescending { it.start }.forEach { edit ->
      result.subList(edit.start, edit.start + edit.deleteCount).clear()
      result.addAll(edit.start, edit.data.orEmpty())
    }
    return SemanticTokenState(delta.resultId, result, documentTimestamp)
  }
}
