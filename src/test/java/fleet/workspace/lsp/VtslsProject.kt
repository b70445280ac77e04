package fleet.workspace.lsp

import andel.operation.Operation
import com.jetbrains.rhizomedb.change
import example.openDocument
import example.vtsls
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProtocolPath
import fleet.common.document.DocumentEntity
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.workspace.lsp.api.LspServerConfigurator
import fleet.workspace.workspace.CodeInsightSubscriptionEvent
import fleet.workspace.workspace.ResetEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The messages of a logger, from now on. */
internal class LogRecorder(private val logger: Logger) : Handler(), AutoCloseable {
  val messages = CopyOnWriteArrayList<String>()

  init {
    logger.level = Level.ALL
    logger.addHandler(this)
  }

  override fun publish(record: LogRecord) {
    messages += record.message
  }

  override fun flush() {}

  override fun close() = logger.removeHandler(this)
}

/** The JSON messages between client and servers, as LspTraceLoggerDefault logs them. */
internal val traceLogger: Logger = Logger.getLogger(LspTraceLoggerDefault::class.java.name)

/**
 * Files in a temporary project folder, and the host's part for a client of vtsls on it: the client
 * is started through the public entry, as the host does.
 */
internal class VtslsProject(files: Map<String, String>, configurator: LspServerConfigurator = vtsls()) : AutoCloseable {
  val root: Path = Files.createTempDirectory("vtsls").toRealPath()
  val host = Host(HostId("test"))
  val scope = PluginScope(SupervisorJob() + Dispatchers.Default)
  val services: LspClientServices
  val client: LspLanguageClient get() = services.client

  init {
    files.forEach { (name, text) -> Files.writeString(root.resolve(name), text) }
    services = startLspClient(configurator, scope, host, listOf(ProjectRoot(file(""))))
  }

  fun file(name: String) = FileAddress(host.hostId, ProtocolPath.fromNioPath(root.resolve(name)))

  fun descriptor(name: String) = FileDescriptor(file(name))

  fun uri(name: String) = file(name).uri()

  /** Opens the files as the host's Reset event does. */
  suspend fun open(vararg names: String): List<DocumentEntity> =
    names.map { openDocument(host, root.resolve(it)) }.also {
      client.processEvent(CodeInsightSubscriptionEvent.Reset(ResetEvent(it, emptyList())))
    }

  /** Edits the document as the host does, and tells the client. */
  suspend fun edit(document: DocumentEntity, operation: Operation) {
    change {
      document.text = document.text.edit(operation)
      document.version++
    }
    client.processEvent(CodeInsightSubscriptionEvent.DocumentChanged(document.uid, operation, document.version))
  }

  /** Waits until the document's markup is stored for its current version. */
  suspend fun awaitMarkup(document: DocumentEntity) = withTimeout(30_000) {
    client.subscriptionStatus(document.uid).first { it.documentTimestamp == document.version }
  }

  override fun close() {
    runBlocking { client.stop() }
    scope.cancel()
    root.toFile().deleteRecursively()
  }
}
