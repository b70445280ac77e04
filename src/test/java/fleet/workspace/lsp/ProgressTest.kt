/*
 * Tests progress from the server to the host. An end-to-end run cancels each progress it sees and
 * checks that the cancel goes over the wire. A unit test of LspProgressReporter checks that it
 * ignores reports for unknown tokens, turns percentages into fractions and prefixes titles with
 * the server name. It also checks that a local progress is removed when its block throws.
 */
package fleet.workspace.lsp

import com.jetbrains.rhizomedb.LegacyEntity
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressNotification
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.jsonrpc.messages.Either

class ProgressTest {
  @Test
  fun `the server's progress reaches the host, can be cancelled and ends`() = runBlocking {
    LogRecorder(traceLogger).use { trace ->
      VtslsProject(mapOf("tsconfig.json" to "{}", "a.ts" to "export const a = 1;\n")).use { project ->
        val titles = mutableSetOf<String>()
        val collector = project.scope.launch {
          project.services.progressUpdates.collect { progresses ->
            progresses.forEach { titles += it.title }
            // Cancelling the first progress of each update makes the client send
            // window/workDoneProgress/cancel, which the trace check below looks for.
            progresses.firstOrNull()?.let { project.services.cancelProgress(it.id) }
          }
        }
        val (a) = project.open("a.ts")
        project.awaitMarkup(a)
        withTimeout(30_000) { project.services.waitForProgress(50) }
        collector.cancel()
        assertTrue("vtsls: Initializing 'tsconfig.json'" in titles, titles.toString())
        assertEquals(emptyList(), project.services.progressUpdates.first())
        assertTrue(trace.messages.any { "window/workDoneProgress/cancel" in it })
      }
    }
  }

  @Test
  fun `the reporter keeps only begun progress, as fractions, and ends local progress that fails`() = runBlocking {
    val reporter = LspProgressReporter("server")
    fun notify(token: String, notification: WorkDoneProgressNotification) =
      reporter.updateProgress(ProgressParams(Either.forLeft(token), Either.forLeft(notification)))
    // With no begin for the token, a report or an end leaves nothing active.
    notify("unknown", WorkDoneProgressReport().apply { message = "report" })
    notify("unknown", WorkDoneProgressEnd())
    assertFalse(reporter.isProgressActive())

    notify("t", WorkDoneProgressBegin().apply { title = "load"; percentage = 45 })
    notify("t", WorkDoneProgressReport().apply { message = "1/2" })
    // Percentage 50 becomes fraction 0.5, and this report without a message keeps "1/2" from the
    // one before.
    notify("t", WorkDoneProgressReport().apply { percentage = 50 })
    val progress = reporter.subscribeForProgressUpdates().first().single()
    assertEquals(Triple("server: load", "1/2", 0.5), Triple(progress.title, progress.message, progress.fraction))
    assertFailsWith<IllegalStateException> {
      reporter.withLocalProgress("local") {
        // Inside the block the local progress shows beside t, two in all; after the throw only t
        // is left.
        assertEquals(2, reporter.subscribeForProgressUpdates().first().size)
        error("fails")
      }
    }
    assertEquals(listOf(progress), reporter.subscribeForProgressUpdates().first())
    // Waiting ends with the connection's lifetime, and clear drops what never ended.
    withTimeout(1000) { reporter.waitUntilDone(LegacyEntity()) }
    reporter.clear()
    assertFalse(reporter.isProgressActive())
  }
}
