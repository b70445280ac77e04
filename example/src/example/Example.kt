// The example: it does the host's part, and no more, for a project folder and files in it, with
// the host's stand-ins of stubs/ and the real vtsls server.
package example

import andel.text.Text
import com.jetbrains.rhizomedb.change
import fleet.api.BackendProgressId
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProtocolPath
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.protocol.run.RunTask
import fleet.util.UID
import fleet.workspace.lsp.ReportingOptions
import fleet.workspace.lsp.api.LspClientConfigurator
import fleet.workspace.lsp.api.LspServerConfigurator
import fleet.workspace.lsp.startLspClient
import fleet.workspace.workspace.CodeInsightSubscriptionEvent
import fleet.workspace.workspace.ResetEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The path is relative to the working directory when this is first read, so the example has to run
 * from the folder that holds example/node_modules.
 */
private val VTSLS: Path = Path.of("example/node_modules/.bin/vtsls").toAbsolutePath()

/** The settings that the plugin answers the server's workspace/configuration with. */
val VTSLS_SETTINGS = mapOf("typescript" to mapOf("referencesCodeLens" to mapOf("enabled" to true)))

/** vtsls, configured as a plugin does it; [more] configures the client further. */
fun vtsls(
  settings: Map<String, Any?> = VTSLS_SETTINGS,
  options: (List<FileAddress>) -> Map<String, Any?> = { mapOf("hostInfo" to "example") },
  more: LspClientConfigurator.() -> Unit = {},
): LspServerConfigurator = LspServerConfigurator().apply {
  id = "vtsls"
  // The host starts the vtsls binary with --stdio, so the client talks to it over the process's
  // stdin and stdout, which connect hands to the launcher.
  runLsp {
    module = { _, _ -> ProtocolPath.fromNioPath(VTSLS) }
    execArgv = { _, _ -> listOf("--stdio") }
  }
  configureClient {
    // Only documents of media type typescript or javascript go to the server, and openDocument
    // only ever makes one of these two.
    documentSelector = { mediaType -> ReportingOptions(mediaType.id == "typescript" || mediaType.id == "javascript") }
    // A workspace/configuration item with no section gets the whole settings map, and an item that
    // names a section gets null.
    workspaceConfiguration = { if (section.isNullOrEmpty()) settings else null }
    initializationOptions = options
    experimental {
      // Each lens that has a command becomes a run task keyed by the lens's start position, and
      // lenses with no command are dropped; if two lenses start at the same position, toMap keeps
      // the later one.
      getRunConfigsFromCodeLenses = { _, _, lenses ->
        lenses.mapNotNull { lens -> lens.command?.let { lens.range.start to RunTask(it.title, listOf(it.command)) } }.toMap()
      }
    }
    // more() runs last, so it can override any client setting made above.
    more()
  }
}

/** The host's document of a file, as the host makes it when the file is opened. */
fun openDocument(host: Host, path: Path): DocumentEntity = change {
  // The extension decides the media type: only a path ending in .js is javascript, and every other
  // path, .mjs included, is typescript.
  val mediaType = MediaType(if (path.toString().endsWith(".js")) "javascript" else "typescript")
  // The document starts at version 1, and main later waits for markup at exactly this version.
  val document = add(DocumentEntity(UID.random(), Text(Files.readString(path)), 1, mediaType))
  // The file binding is what isServed looks up; without a DocumentFileEntity the client ignores
  // the document.
  add(DocumentFileEntity(document, FileAddress(host.hostId, ProtocolPath.fromNioPath(path))))
  document
}

/** Arguments: the project folder, then the files in it to format. */
fun main(args: Array<String>) = runBlocking {
  // args[0] is required; its absolute, normalized form is the only project root.
  val root = Path.of(args[0]).toAbsolutePath().normalize()
  val host = Host(HostId("local"))
  // A SupervisorJob keeps one failing child, such as a markup refresh, from cancelling the
  // progress collector or the other children.
  val scope = PluginScope(SupervisorJob() + Dispatchers.Default)
  val services = startLspClient(vtsls(), scope, host, listOf(ProjectRoot(FileAddress(host.hostId, ProtocolPath.fromNioPath(root)))))
  // Each emission is a whole list of progresses, so the set keeps every progress id printed only
  // once, when it first appears.
  val seen = ConcurrentHashMap.newKeySet<BackendProgressId>()
  scope.launch {
    services.progressUpdates.collect { progresses -> progresses.filter { seen.add(it.id) }.forEach { println("progress: ${it.title}") } }
  }
  val files = args.drop(1).map { root.resolve(it).normalize() }
  val documents = files.map { openDocument(host, it) }
  // Hands every opened document to the client at once; the server process starts only when a first
  // request needs it.
  services.client.processEvent(CodeInsightSubscriptionEvent.Reset(ResetEvent(documents, emptyList())))
  // Suspends until the client reports markup stored for each document's current version; the
  // latest status is replayed to a new collector, so a status emitted before first starts
  // collecting still counts.
  documents.forEach { document -> services.client.subscriptionStatus(document.uid).first { it.documentTimestamp == document.version } }
  // Then waits for the server's own progress to end, checking every 100 ms.
  services.waitForProgress(100)
  files.zip(documents).forEach { (file, document) ->
    val formatted = services.formatterApi.reformatDocument(FileDescriptor(FileAddress(host.hostId, ProtocolPath.fromNioPath(file))), emptyList(), emptyList())
    println("== $file, formatted:")
    // A null result means there was nothing to format; otherwise the edit is applied to the text
    // in memory, and the file on disk is never written.
    println(formatted?.let { document.text.edit(it.operation) } ?: "(not formatted)")
    (0 until document.text.charsCount()).forEach { offset ->
      services.runTaskCollectorApi.findRunTask(document.uid, offset)?.let { println("run task at offset $offset: ${it.name} ${it.command}") }
    }
  }
  // Sends the shutdown handshake while the server process is still alive, before its scope goes
  // away.
  services.client.stop()
  // Cancelling the scope ends the progress collector, which never completes on its own and would
  // otherwise keep runBlocking from returning.
  scope.cancel()
}
