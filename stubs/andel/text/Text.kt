// Stand-in for the host's text library (andel): an immutable text with line lookups.
package andel.text

import andel.operation.Op
import andel.operation.Operation

class Text(private val string: String) {
  internal val lineStarts: List<Long> by lazy {
    listOf(0L) + string.indices.filter { string[it] == '\n' }.map { it + 1L }
  }

  fun view(): TextView = TextView(this)

  fun lines(): TextLines = TextLines(this)

  fun charsCount(): Long = string.length.toLong()

  fun substring(start: Long, end: Long): String = string.substring(start.toInt(), end.toInt())

  /** The operation that replaces [start, end) with [newText]; the host's flag is not used by this stand-in. */
  fun replaceOperation(start: Long, end: Long, newText: String, @Suppress("UNUSED_PARAMETER") flag: Boolean): Operation =
    Operation.replaceAt(start, substring(start, end), newText, charsCount())

  /** The text after [operation], which was computed against this text. */
  fun edit(operation: Operation): Text {
    val result = StringBuilder()
    var at = 0
    operation.ops.forEach { op ->
      when (op) {
        is Op.Retain -> result.append(string, at, at + op.len.toInt())
        is Op.Replace -> result.append(op.insert)
      }
      at += op.lenBefore.toInt()
    }
    return Text(result.append(string, at, string.length).toString())
  }

  override fun toString(): String = string
}

class TextView internal constructor(internal val text: Text) {
  val charCount: Long get() = text.charsCount()

  fun lineStartOffset(line: Line): Long = text.lineStarts[line.line]
}

class TextLines internal constructor(private val text: Text) {
  fun offsetToColumnPosition(offset: Long): LineColumnPosition {
    val line = text.lineStarts.indexOfLast { it <= offset }
    return LineColumnPosition(line.toLong(), offset - text.lineStarts[line])
  }
}

@JvmInline
value class Line(val line: Int)

data class LineColumnPosition(val line: Long, val column: Long)

data class TextRange(val start: Long, val end: Long)

val TextView.lastLine: Int get() = text.lineStarts.size - 1

val Int.line: Line get() = Line(this)

/** The text of line [n], without its line break. */
fun Text.line(n: Int): String = toString().lines()[n]
