/*
 * Tests formatting through the host's formatter api against a vtsls project. One case reformats a
 * whole document. The other checks these behaviours: canFormat needs an open document, only the
 * requested range is formatted, with the media type's settings, on-type edits come from the
 * server, a stale version gives null, and a server error reaches the plugin's formatter
 * middleware.
 */
package fleet.workspace.lsp

import andel.text.TextRange
import example.vtsls
import fleet.api.workspace.document.MediaType
import fleet.protocol.code.formatter.FormattingFallbackSettings
import fleet.protocol.code.formatter.FormattingSettings
import fleet.workspace.lsp.api.LspFormatterMiddleware
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError

class FormattingTest {
  /**
   * Badly spaced TypeScript on three lines, so every formatter result below visibly differs from
   * it.
   */
  private val source = "function f(){\nreturn 1}\nconst  x=f( );\n"

  @Test
  fun `the host's formatter formats a whole document for its timestamp`() = runBlocking {
    VtslsProject(mapOf("a.ts" to source)).use { project ->
      val (a) = project.open("a.ts")
      val formatted = project.services.formatterApi.reformatDocument(project.descriptor("a.ts"), emptyList(), emptyList())!!
      // The result is stamped with the version the document had when opened, which here is 1.
      assertEquals(1, formatted.timestamp)
      assertEquals("function f() {\n    return 1\n}\nconst x = f();\n", a.text.edit(formatted.operation).toString())
    }
  }

  @Test
  fun `formatting follows the rules of the formatter api`() = runBlocking {
    val errors = mutableListOf<String>()
    val middleware = object : LspFormatterMiddleware {
      override suspend fun onResponseError(method: String, error: ResponseError) {
        errors += method
      }
    }
    val configurator = vtsls(more = { formatterMiddleware = middleware })
    VtslsProject(mapOf("a.ts" to source), configurator).use { project ->
      val formatter = project.services.formatterApi
      val descriptor = project.descriptor("a.ts")
      assertFalse(formatter.canFormat(descriptor))
      val (a) = project.open("a.ts")
      assertTrue(formatter.canFormat(descriptor))

      // The first range alone is formatted, with the media type's own settings.
      formatter.setGlobalSettings(FormattingFallbackSettings(FormattingSettings(4, true), mapOf(MediaType("typescript") to FormattingSettings(2, true))))
      // Range (0, 23) spans the function's two lines and (24, 38) the const line. Only the first
      // is formatted, with the typescript entry's 2-space indent rather than the fallback's 4.
      val ranged = formatter.reformatDocument(descriptor, listOf(TextRange(0, 23), TextRange(24, 38)), emptyList())!!
      assertEquals("function f() {\n  return 1\n}\nconst  x=f( );\n", a.text.edit(ranged.operation).toString())

      val onType = project.client.newRequest().onTypeFormatting(
        DocumentOnTypeFormattingParams(TextDocumentIdentifier(project.uri("a.ts")), FormattingOptions(2, true), Position(2, 14), ";")
      )
      // The server's edits for a ';' typed at the end of the last line touch only that line.
      val typed = a.text.edit(textEditToOperations(project.file("a.ts"), onType!!)!!)
      assertEquals("function f(){\nreturn 1}\nconst x = f();\n", typed.toString())

      // Raising the version makes the request stale, so null comes back; the version is put back
      // so the next call is current.
      a.version++
      assertNull(formatter.reformatDocument(descriptor, emptyList(), emptyList()))
      a.version--
      // A server that was shut down answers with an error.
      project.client.connection!!.launcher.remoteProxy.shutdown().await()
      // With the server shut down the request fails, and the middleware records the method name
      // exactly once.
      formatter.reformatDocument(descriptor, emptyList(), emptyList())
      assertEquals(listOf("formatting"), errors)
    }
  }
}
