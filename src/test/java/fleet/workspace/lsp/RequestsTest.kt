/*
 * Tests conversion of vtsls replies and hand-built workspace edits to the host's types. A
 * definition becomes a symbol location with its line as preview. References become file addresses,
 * and a rename becomes per-document operations. The plugin's settings must reach formatting. Each
 * kind of workspace edit is sorted into changed documents, changed files, or added, removed and
 * renamed files.
 */
package fleet.workspace.lsp

import andel.text.Text
import andel.text.TextRange
import andel.text.line
import example.vtsls
import fleet.api.SymbolLocation
import fleet.api.workspace.document.VersionedOperation
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either

class RequestsTest {
  @Test
  fun `definition, references and rename become the host's locations and diff`() = runBlocking {
    val files = mapOf("a.ts" to "export function greet() { return 1; }\n", "b.ts" to "import { greet } from \"./a\";\ngreet();\n")
    VtslsProject(files).use { project ->
      val (a, b) = project.open("a.ts", "b.ts")
      val request = project.client.newRequest()
      val hostId = project.host.hostId
      // Position (1, 1) lies inside the call of greet in b.ts.
      val call = TextDocumentPositionParams(TextDocumentIdentifier(project.uri("b.ts")), Position(1, 1))
      val definition = request.definition(DefinitionParams(call.textDocument, call.position))!!
      assertEquals(
        SymbolLocation(project.file("a.ts"), TextRange(0, 37), null) to a.text.line(0),
        toSourceLocationAndPreview(definition.left.single(), hostId),
      )
      val references = request.references(ReferenceParams(call.textDocument, call.position, ReferenceContext(true)))!!
      assertEquals(
        setOf(project.file("a.ts"), project.file("b.ts")),
        references.map { toSourceIntervalLocation(it, hostId)!!.fileAddress }.toSet(),
      )
      // Position (0, 17) lies inside greet in a.ts, so the rename edits both files.
      val rename = request.rename(RenameParams(TextDocumentIdentifier(project.uri("a.ts")), Position(0, 17), "hello"))
      val diff = workspaceEditToGlobalDiff(project.client, rename, hostId)
      assertEquals("export function hello() { return 1; }\n", a.text.edit(diff.changedDocuments.getValue(a.uid).operation).toString())
      assertEquals("import { hello } from \"./a\";\nhello();\n", b.text.edit(diff.changedDocuments.getValue(b.uid).operation).toString())
    }
  }

  @Test
  fun `the server answers with the plugin's settings`() = runBlocking {
    val settings = mapOf("typescript" to mapOf("format" to mapOf("semicolons" to "insert")))
    // The settings answer the server's workspace/configuration request, and "insert" makes the
    // formatter add the missing semicolon.
    VtslsProject(mapOf("a.ts" to "const a = 1\n"), vtsls(settings = settings)).use { project ->
      val (a) = project.open("a.ts")
      val formatted = project.services.formatterApi.reformatDocument(project.descriptor("a.ts"), emptyList(), emptyList())!!
      assertEquals("const a = 1;\n", a.text.edit(formatted.operation).toString())
    }
  }

  @Test
  fun `a workspace edit of documents, files and resources becomes the host's diff`() = runBlocking {
    VtslsProject(mapOf("a.ts" to "let a = 1;\n", "b.ts" to "let b = 2;\n")).use { project ->
      val (a) = project.open("a.ts")
      val edit = listOf(TextEdit(Range(Position(0, 4), Position(0, 5)), "z"))
      val workspaceEdit = WorkspaceEdit(listOf(
        Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(project.uri("a.ts"), 1), edit)),
        Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(project.uri("b.ts"), null), edit)),
        Either.forRight(CreateFile(project.uri("c.ts"))),
        Either.forRight(DeleteFile(project.uri("d.ts"))),
        Either.forRight(RenameFile(project.uri("b.ts"), project.uri("e.ts"))),
      ))
      val diff = workspaceEditToGlobalDiff(project.client, workspaceEdit, project.host.hostId)
      assertEquals(mapOf(a.uid to VersionedOperation(1, a.text.replaceOperation(4, 5, "z", false))), diff.changedDocuments)
      assertEquals("let z = 2;\n", Text("let b = 2;\n").edit(diff.changedFiles.getValue(project.file("b.ts"))).toString())
      // Created and deleted files map to empty text.
      assertEquals(mapOf(project.file("c.ts") to ""), diff.addedFiles)
      assertEquals(mapOf(project.file("d.ts") to ""), diff.removedFiles)
      // The rename of b.ts is kept as its own entry, apart from the edit to its text.
      assertEquals(mapOf(project.file("b.ts") to project.file("e.ts")), diff.renamedFiles)
    }
  }
}
