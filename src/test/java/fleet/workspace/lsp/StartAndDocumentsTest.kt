/*
 * Tests the client's start and its document tracking against vtsls. No connection exists until a
 * document opens. After that the initialize request carries the options for the roots and
 * work-done progress support. Open, change, save, close and file-creation events reach the server,
 * and the document state follows edits and editors. A reset leaves only the documents the client
 * tracks.
 */
package fleet.workspace.lsp

import andel.text.Text
import com.jetbrains.rhizomedb.change
import example.vtsls
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.DocumentId
import fleet.util.UID
import fleet.workspace.workspace.CodeInsightSubscriptionEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.FileCreate
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

class StartAndDocumentsTest {
  @Test
  fun `the first request starts the server with the roots, capabilities and options`() = runBlocking {
    LogRecorder(traceLogger).use { trace ->
      VtslsProject(mapOf("a.ts" to "const a = 1;\n"), vtsls(options = { roots -> mapOf("roots" to roots.size) })).use { project ->
        assertNull(project.client.connection)
        project.open("a.ts")
        assertNotNull(project.client.serverCapabilities?.documentFormattingProvider)
        val initialize = trace.messages.single { "\"initialize\"" in it && project.root.toUri().toString().trimEnd('/') in it }
        // The options function got the one project root, so the traced initialize holds "roots":
        // 1.
        assertTrue("\"roots\": 1" in initialize, initialize)
        assertTrue("\"workDoneProgress\": true" in initialize, initialize)
      }
    }
  }

  @Test
  fun `the host's document events reach the server and the document state follows them`() = runBlocking {
    LogRecorder(traceLogger).use { trace ->
      VtslsProject(mapOf("a.ts" to "const a = 1;\n", "b.ts" to "let b = 2;\n")).use { project ->
        val (a, b) = project.open("a.ts", "b.ts")
        val editor = CodeInsightEditor(UID.random(), DocumentId(a.uid))
        project.client.processEvent(CodeInsightSubscriptionEvent.EditorOpened(editor))
        // Replacing offsets 6 to 7, the "a", by "alpha" raises the version from 1 to 2.
        project.edit(a, a.text.replaceOperation(6, 7, "alpha", false))
        val state = assertNotNull(project.client.documentState(a.uid))
        assertEquals("const alpha = 1;\n" to 2, state.text.toString() to state.documentTimestamp)
        // The editor opened on a puts its id into the document state.
        assertEquals(setOf(editor.id), state.editors)
        val hover = project.client.newRequest().hover(HoverParams(TextDocumentIdentifier(state.uri), Position(0, 8)))
        assertTrue("const alpha: 1" in hover.toString(), hover.toString())

        project.client.processEvent(CodeInsightSubscriptionEvent.DocumentSaved(a.uid))
        project.client.processEvent(CodeInsightSubscriptionEvent.DocumentClosed(b.uid))
        project.client.newRequest().didCreateFiles(CreateFilesParams(listOf(FileCreate(project.uri("c.ts")))))
        // Closing b drops its state.
        assertNull(project.client.documentState(b.uid))
        val sent = trace.messages.filter { project.root.toUri().toString().trimEnd('/') in it }
        listOf("didOpen", "didChange", "didSave", "didClose", "didCreateFiles").forEach { method ->
          assertTrue(sent.any { "textDocument/$method" in it || "workspace/$method" in it }, method)
        }

        val c = change { add(fleet.common.document.DocumentEntity(UID.random(), Text(""), 1, fleet.api.workspace.document.MediaType("typescript"))) }
        project.client.processEvent(CodeInsightSubscriptionEvent.Reset(fleet.workspace.workspace.ResetEvent(listOf(a, c), emptyList())))
        // After the reset only a remains; the new entity c is not among the client's documents.
        assertEquals(listOf(a.uid), project.client.getAllDocuments().map { it.id })
      }
    }
  }
}
