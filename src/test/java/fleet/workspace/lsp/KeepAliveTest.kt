/*
 * Tests how the client keeps a language server running. A killed process is logged, its job
 * cancelled and its lifetime removed, and a new connection takes its place that still knows the
 * open document. Changed initialization options restart the server, and two quick changes give one
 * restart. A server that shuts down and exits with code 0 stays the current connection.
 */
package fleet.workspace.lsp

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.change
import com.jetbrains.rhizomedb.exists
import example.vtsls
import fleet.api.ExitStatus
import fleet.workspace.lsp.api.LspGenericConfiguration
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

class KeepAliveTest {
  private val files = mapOf("a.ts" to "const a = 1;\n")

  /**
   * Polls every 50 ms, for at most 30 s, until the client holds a connection that is neither null
   * nor the old one.
   */
  private suspend fun VtslsProject.awaitNewConnection(old: LspConnection): LspConnection = withTimeout(30_000) {
    while (client.connection === old || client.connection == null) delay(50)
    client.connection!!
  }

  @Test
  fun `a crashed server is reported and replaced by one that has the open documents`() = runBlocking {
    LogRecorder(Logger.getLogger(LspGenericConfiguration::class.java.name)).use { log ->
      VtslsProject(files).use { project ->
        val (a) = project.open("a.ts")
        project.awaitMarkup(a)
        val first = project.client.connection!!
        // A forced kill closes the connection without a clean shutdown.
        first.process.destroy(true)
        val second = project.awaitNewConnection(first)
        // The hover answer from the new server knows the type of a, so the open document was sent
        // to it again.
        val hover = project.client.newRequest().hover(HoverParams(TextDocumentIdentifier(project.uri("a.ts")), Position(0, 6)))
        assertTrue("const a: 1" in hover.toString(), hover.toString())
        assertTrue(second.process.isAlive)
        assertTrue(first.job.isCancelled)
        assertFalse(first.lifetime.exists())
        // The warning comes from the generic configuration's onConnectionClosedUnexpectedly, whose
        // logger this recorder watches.
        assertTrue(log.messages.any { "vtsls closed its connection unexpectedly" in it })
      }
    }
  }

  private class Option(var value: String) : Entity

  @Test
  fun `changed initialization options restart the server once`() = runBlocking {
    val option = change { add(Option("first")) }
    LogRecorder(traceLogger).use { trace ->
      VtslsProject(files, vtsls(options = { mapOf("hostInfo" to option.value) })).use { project ->
        project.open("a.ts")
        val first = project.client.connection!!
        delay(1500)
        change { option.value = "second" }
        // Two changes in a row: the traced initialize requests must carry "first" and then
        // "third", never "second".
        change { option.value = "third" }
        val second = project.awaitNewConnection(first)
        // The extra wait checks that no later restart replaces the second connection.
        delay(2000)
        assertSame(second, project.client.connection)
        assertFalse(first.process.isAlive)
        val initializes = trace.messages.filter { "\"method\": \"initialize\"" in it && project.root.toUri().toString().trimEnd('/') in it }
        assertEquals(listOf("first", "third"), initializes.map { Regex("\"hostInfo\": \"(\\w+)\"").find(it)!!.groupValues[1] })
      }
    }
  }

  @Test
  fun `a server that exits cleanly is not restarted`() = runBlocking {
    VtslsProject(files).use { project ->
      project.open("a.ts")
      val connection = project.client.connection!!
      connection.launcher.remoteProxy.shutdown().await()
      connection.launcher.remoteProxy.exit()
      // A clean exit after shutdown ends the process with code 0, and a second later the same
      // connection is still current and its lifetime still exists.
      assertEquals(ExitStatus.ExitCode(0), connection.process.waitFor())
      delay(1000)
      assertSame(connection, project.client.connection)
      assertTrue(connection.lifetime.exists())
    }
  }
}
