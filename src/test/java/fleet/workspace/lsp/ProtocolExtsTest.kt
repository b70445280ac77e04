/*
 * Tests conversion between the host's text and LSP positions. An operation becomes change events
 * in reverse order, and positions past a line or the text map to offsets in the text. A range
 * holds its start but not its end.
 */
package fleet.workspace.lsp

import andel.operation.plus
import andel.text.Text
import kotlin.test.Test
import kotlin.test.assertEquals
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent

class ProtocolExtsTest {
  private val text = Text("ab\ncd\nef")

  @Test
  fun `text change events come from the end backwards so that each applies to the text before it`() {
    // Replaces "b\nc" (offsets 1 to 4) with X and inserts at offset 6. The insert goes first, at
    // (2, 0), so the replace's positions still hold.
    val operation = text.replaceOperation(1, 4, "X", false) + text.replaceOperation(6, 6, "new\n", false)
    val events = operationToTextChangeEvent(text, operation)
    assertEquals(
      listOf(
        TextDocumentContentChangeEvent(Range(Position(2, 0), Position(2, 0)), "new\n"),
        TextDocumentContentChangeEvent(Range(Position(0, 1), Position(1, 1)), "X"),
      ),
      events,
    )
    assertEquals("aXd\nnew\nef", text.edit(operation).toString())
  }

  @Test
  fun `positions past a line or the text are clamped to the text`() {
    assertEquals(4L, Position(1, 1).toOffset(text))
    assertEquals(7L, Position(9, 1).toOffset(text))
    assertEquals(5L, Position(0, 5).toOffset(text))
    assertEquals(8L, Position(2, 40).toOffset(text))
  }

  @Test
  fun `a range holds its start and not its end`() {
    val range = Range(Position(1, 2), Position(3, 0))
    assertEquals(listOf(false, true, true, false), listOf(Position(1, 1), Position(1, 2), Position(2, 99), Position(3, 0)).map { it in range })
    assertEquals(listOf(-1, 1), listOf(Position(0, 9).compareTo(Position(1, 0)), Position(2, 0).compareTo(Position(1, 9))))
  }
}
