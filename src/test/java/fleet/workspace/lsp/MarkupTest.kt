/*
 * Tests the markup the client keeps for each document. Code lenses, inlay hints and semantic
 * tokens are stamped with the document version, and run tasks are found by a code lens's offset.
 * The test also covers the subscription status while writes are linearized, and how a
 * semantic-token delta merges into the tokens held.
 */
package fleet.workspace.lsp

import example.openDocument
import example.vtsls
import fleet.protocol.run.RunTask
import fleet.workspace.workspace.CodeInsightSubscriptionEvent
import fleet.workspace.workspace.ResetEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensEdit

class MarkupTest {
  private val source = "export function f() { return 1; }\nconst x = f();\n"
  private val showReferences = listOf("editor.action.showReferences")

  @Test
  fun `code lenses, inlay hints and semantic tokens are kept for the document's version`() = runBlocking {
    VtslsProject(mapOf("a.ts" to source)).use { project ->
      val (a) = project.open("a.ts")
      project.awaitMarkup(a)
      // Appending another call raises the version to 2 and gives f two references.
      project.edit(a, a.text.replaceOperation(a.text.charsCount(), a.text.charsCount(), "f();\n", false))
      project.awaitMarkup(a)
      val state = project.client.documentState(a.uid)!!
      // All three kinds must carry timestamp 2, not the stale 1.
      assertEquals(listOf(2, 2, 2), listOf(state.codeLenses!!.documentTimestamp, state.inlayHints!!.documentTimestamp, state.semanticTokens!!.documentTimestamp))
      assertEquals(listOf("2 references"), state.codeLenses.items.map { it.command.title })
      assertTrue(state.semanticTokens.data.isNotEmpty())
    }
  }

  @Test
  fun `the run task at a code lens's offset`() = runBlocking {
    VtslsProject(mapOf("a.ts" to source)).use { project ->
      val (a) = project.open("a.ts")
      project.awaitMarkup(a)
      val collector = project.services.runTaskCollectorApi
      // Offset 16 is the "f" of "export function f()", where the only lens sits; a null offset
      // also finds that one lens.
      assertEquals(RunTask("1 reference", showReferences), collector.findRunTask(a.uid, 16))
      assertEquals(RunTask("1 reference", showReferences), collector.findRunTask(a.uid, null))
      // Offset 17 is the "(" after f, so no lens matches.
      assertNull(collector.findRunTask(a.uid, 17))
    }
  }

  @Test
  fun `a change cancels the reads still running while writes are linearized`() = runBlocking {
    val configurator = vtsls(more = { experimental { linearizeWritesAndHighlighting = { true } } })
    VtslsProject(mapOf("a.ts" to source), configurator).use { project ->
      val a = openDocument(project.host, project.root.resolve("a.ts"))
      val stored = CopyOnWriteArrayList<Int>()
      // Started undispatched so the collector subscribes before the reset and the edit below.
      val collector = project.scope.launch(start = CoroutineStart.UNDISPATCHED) {
        project.client.subscriptionStatus(a.uid).collect { stored += it.documentTimestamp }
      }
      project.client.processEvent(CodeInsightSubscriptionEvent.Reset(ResetEvent(listOf(a), emptyList())))
      project.edit(a, a.text.replaceOperation(0, 0, "\n", false))
      project.awaitMarkup(a)
      // Waits for the status of version 2. The assertion then requires that version 1 was never
      // reported, since the edit cancelled its reads.
      withTimeout(5000) { while (2 !in stored) delay(10) }
      collector.cancel()
      assertEquals(listOf(2), stored)
    }
  }

  @Test
  fun `a delta's edits at the start, middle and end apply to the tokens held`() {
    val held = SemanticTokenState("1", (0..9).toList(), 1)
    val delta = SemanticTokensDelta(
      listOf(SemanticTokensEdit(8, 2, listOf(80)), SemanticTokensEdit(0, 1, emptyList()), SemanticTokensEdit(4, 0, listOf(40, 41))),
      "2",
    )
    // Every edit's start refers to the original list even though the edits are out of order. 0 is
    // deleted, 40 and 41 go in before 4, and 8 and 9 become 80. The result id and version come
    // from the delta: "2" and 2.
    assertEquals(SemanticTokenState("2", listOf(1, 2, 3, 40, 41, 4, 5, 6, 7, 80), 2), held.updateDelta(delta, 2))
  }
}
